/*
 * JMX management interface for the services manager: it reports master status, slot numbers and
 * the local address, lists services, and accepts notices that a card was added to or removed from
 * a slot.
 */
package com.briberia.adapter.vroom;

import java.net.InetAddress;

import org.apache.commons.lang.ClassUtils;

public interface ServicesManagerMBean {

	/**
	 * The object name is this interface's package plus ":name=ServicesManager", e.g.
	 * "com.briberia.adapter.vroom:name=ServicesManager".
	 */
	static final String	MBEAN_NAME	= ClassUtils.getPackageName(ServicesManagerMBean.class) + ":name=ServicesManager";

	boolean isMaster();

	int getOurSlot();

	int getMasterSlot();

	InetAddress getOurLocalAddress();

	public void processUpdatedEquipmentPhysicalConfiguration();

	public String[] getServices();

	void cardRemoved(int slot);

	void cardAdded(int slot);
}
