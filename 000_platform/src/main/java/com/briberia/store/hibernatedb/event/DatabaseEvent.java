package com.briberia.store.hibernatedb.event;

import com.briberia.monako.data.bean.BeanClassEnum;

/**
 * One change of the store, as handed to the observers of a DAO.
 */
public class DatabaseEvent {

	private final DatabaseEventTypeEnum optype;
	private final BeanClassEnum<?> beanType;
	private final String uuid;

	/**
	 * @param uuid the bean's UUID, null for {@link DatabaseEventTypeEnum#UPDATEALL}
	 */
	public DatabaseEvent(DatabaseEventTypeEnum optype, BeanClassEnum<?> beanType, String uuid) {
		this.optype = optype;
		this.beanType = beanType;
		this.uuid = uuid;
	}

	public DatabaseEventTypeEnum getOptype() {
		return optype;
	}

	public BeanClassEnum<?> getBeanType() {
		return beanType;
	}

	public String getUuid() {
		return uuid;
	}

	@Override
	public String toString() {
		return optype + " " + beanType + " " + uuid;
	}
}
