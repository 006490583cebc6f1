package com.briberia.executive;

import com.briberia.commons.lang.ServiceException;

import java.net.InetAddress;

/**
 * The executive of a card over JMX, at the port of the <code>com.briberia.executive.jmxurlprototype</code>
 * setting (8086). A service is named by its definition's name, the URI of its device and the
 * device's uid (both empty for a frame service). The MBean sends a notification when a node joins
 * or leaves the frame.
 */
public interface ExecutiveManagementMBean {

	String MBEAN_NAME = "com.briberia.executive:name=ExecutiveManagement";

	/** Type of the notification sent when a node joins the frame. */
	String NODE_ADDED = "com.briberia.executive.node.added";

	/** Type of the notification sent when a node leaves the frame. */
	String NODE_REMOVED = "com.briberia.executive.node.removed";

	boolean isRunning(String name, String uri, String uid);

	/**
	 * Starts the service with these arguments; a running service is left as it is.
	 *
	 * @throws ServiceException when there is no such service or it fails to start
	 */
	void startService(String name, String uri, String uid, String[] args) throws ServiceException;

	/**
	 * @throws ServiceException when the service is not running or fails to reload
	 */
	void reloadService(String name, String uri, String uid, String[] args) throws ServiceException;

	/**
	 * Stops the service; a service that is not running is left as it is.
	 */
	void stopService(String name, String uri, String uid);

	/**
	 * @return the address of the card in the logical slot, or null when unknown
	 */
	InetAddress getInetAddress(int logicalSlotId);
}
