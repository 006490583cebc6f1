package com.briberia.monako.dao;

import com.briberia.monako.data.bean.Bean;

/**
 * Selects beans for {@link BeanDAO#getBeans(BeanMatcher)}.
 */
public interface BeanMatcher {

	boolean accept(Bean bean);
}
