package com.briberia.commons.management;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An {@link MBeanConnector} of an MBean that sends notifications: the notification listeners are
 * subscribed to the MBean each time it is found.
 */
public class NotificationEmitterMBeanConnector<T> extends MBeanConnector<T> {

	private static final Log log = LogFactory.getLog(NotificationEmitterMBeanConnector.class);

	private final List<NotificationListener> notificationListeners = new ArrayList<NotificationListener>();
	/** The connection the listeners are subscribed on; null while the MBean is not reached. */
	private MBeanServerConnection subscribed;

	public NotificationEmitterMBeanConnector(String host, String port, String name, Class<T> mbeanInterface) {
		super(host, port, name, mbeanInterface);
	}

	/**
	 * Subscribes the listener to the MBean's notifications, now if it is reached, else when found.
	 */
	public void addNotificationListener(NotificationListener listener) {
		synchronized (notificationListeners) {
			notificationListeners.add(listener);
			if (subscribed != null) {
				subscribe(subscribed, listener);
			}
		}
	}

	@Override
	protected void notifyMBeanFound(T found) {
		synchronized (notificationListeners) {
			subscribed = getConnection();
			for (NotificationListener listener : notificationListeners) {
				subscribe(subscribed, listener);
			}
		}
		super.notifyMBeanFound(found);
	}

	@Override
	protected void notifyMBeanLost() {
		synchronized (notificationListeners) {
			subscribed = null;
		}
		super.notifyMBeanLost();
	}

	private void subscribe(MBeanServerConnection connection, NotificationListener listener) {
		try {
			connection.addNotificationListener(getObjectName(), listener, null, null);
		} catch (InstanceNotFoundException | IOException e) {
			log.warn("Cannot subscribe to the notifications of " + getObjectName(), e);
		}
	}
}
