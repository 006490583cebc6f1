package com.briberia.commons.management;

/**
 * Told by an {@link MBeanConnector} when its MBean is reached and when it is lost.
 */
public interface MBeanConnectorListener<T> {

	void mbeanFound(T mbean);

	void mbeanLost();
}
