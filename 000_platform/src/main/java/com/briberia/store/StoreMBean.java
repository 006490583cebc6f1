package com.briberia.store;

import com.briberia.monako.data.bean.BeanClassEnum;

/**
 * The store as other frames reach it over JMX: one operation that runs a {@link
 * com.briberia.monako.dao.BeanDAO} method on the DAO of a type.
 */
public interface StoreMBean {

	/** @see Store#OBJECT_NAME */
	Object invoke(BeanClassEnum<?> type, String method, Class<?>[] parameterTypes, Object[] args) throws Exception;
}
