package com.briberia.commons.management;

/**
 * Told when the JMX connection behind a proxy of {@link JmxConnectionManager} is lost; the proxy
 * is then dead and a new one must be asked for.
 */
public interface DisconnectNotification {

	void disconnectNotification();
}
