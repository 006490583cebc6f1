package com.briberia.store.hibernatedb.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The thread that tells the DAO observers about store changes, one change after the other, in
 * the order they were made. An observer can tell by this thread's class that a change reaches it
 * from the store and not from its own caller.
 */
public class PostgresqXmlBeanListener extends Thread {

	private static final Log log = LogFactory.getLog(PostgresqXmlBeanListener.class);

	private final BlockingQueue<Runnable> notifications = new LinkedBlockingQueue<Runnable>();

	public PostgresqXmlBeanListener() {
		super("PostgresqXmlBeanListener");
		setDaemon(true);
	}

	/** Queues a notification; it runs on this thread. */
	public void post(Runnable notification) {
		notifications.add(notification);
	}

	@Override
	public void run() {
		while (true) {
			Runnable notification;
			try {
				notification = notifications.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				notification.run();
			} catch (RuntimeException e) {
				log.error("A store observer failed", e);
			}
		}
	}
}
