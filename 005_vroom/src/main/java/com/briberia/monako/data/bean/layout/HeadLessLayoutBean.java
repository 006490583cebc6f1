package com.briberia.monako.data.bean.layout;

import com.briberia.monako.data.bean.Bean;

/**
 * A fullscreen layout, filed under <code>/&lt;fullscreen zone UUID&gt;</code>.
 */
public class HeadLessLayoutBean extends Bean {

	private static final long serialVersionUID = 1L;
}
