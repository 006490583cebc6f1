package com.briberia.adapter.vroom.data;

import java.io.Serializable;

/**
 * The settings of one X11 display within an {@link X11Config}.
 */
public class X11Display implements Serializable {

    private static final long serialVersionUID = 1L;
}
