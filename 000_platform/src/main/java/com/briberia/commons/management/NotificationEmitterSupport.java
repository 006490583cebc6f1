package com.briberia.commons.management;

import java.util.ArrayList;
import java.util.List;

import javax.management.ListenerNotFoundException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Base of the MBeans that send notifications; keeps its listeners so that all can be dropped at
 * once when the MBean goes away.
 */
public class NotificationEmitterSupport extends NotificationBroadcasterSupport {

	private static final class Subscription {
		final NotificationListener listener;
		final NotificationFilter filter;
		final Object handback;

		Subscription(NotificationListener listener, NotificationFilter filter, Object handback) {
			this.listener = listener;
			this.filter = filter;
			this.handback = handback;
		}
	}

	private final List<Subscription> subscriptions = new ArrayList<Subscription>();

	@Override
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
		super.addNotificationListener(listener, filter, handback);
		synchronized (subscriptions) {
			subscriptions.add(new Subscription(listener, filter, handback));
		}
	}

	@Override
	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
		super.removeNotificationListener(listener);
		synchronized (subscriptions) {
			subscriptions.removeIf(s -> s.listener == listener);
		}
	}

	@Override
	public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
			throws ListenerNotFoundException {
		super.removeNotificationListener(listener, filter, handback);
		synchronized (subscriptions) {
			subscriptions.removeIf(s -> s.listener == listener && s.filter == filter && s.handback == handback);
		}
	}

	/**
	 * Removes every listener.
	 */
	public void clearListenerList() {
		List<Subscription> all;
		synchronized (subscriptions) {
			all = new ArrayList<Subscription>(subscriptions);
			subscriptions.clear();
		}
		for (Subscription s : all) {
			try {
				super.removeNotificationListener(s.listener, s.filter, s.handback);
			} catch (ListenerNotFoundException e) {
				// already removed
			}
		}
	}
}
