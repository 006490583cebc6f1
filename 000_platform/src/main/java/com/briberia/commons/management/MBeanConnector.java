package com.briberia.commons.management;

import com.briberia.commons.lang.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps a proxy of a remote MBean: once started, a background thread connects to the JMX URL
 * until the MBean is reached, checks it every {@link #RETRY_MS} ms and reconnects when the
 * connection or the MBean is lost. Listeners are told each time the MBean is found and lost.
 */
public class MBeanConnector<T> {

	private static final Log log = LogFactory.getLog(MBeanConnector.class);

	/** Pause between two connection attempts or checks, in ms. */
	public static final long RETRY_MS = 1000;

	private final JMXServiceURL url;
	private final String name;
	private final Class<T> mbeanInterface;
	private final List<MBeanConnectorListener<T>> listeners = new CopyOnWriteArrayList<MBeanConnectorListener<T>>();

	/** The thread of the current run; null when not started or aborted. */
	private Thread worker;
	private volatile T mbean;
	private volatile MBeanServerConnection connection;

	public MBeanConnector(JMXServiceURL url, String name, Class<T> mbeanInterface) {
		this.url = url;
		this.name = name;
		this.mbeanInterface = mbeanInterface;
	}

	/**
	 * @param host the host of the JMX connector
	 * @param port the port of its RMI registry
	 */
	public MBeanConnector(String host, String port, String name, Class<T> mbeanInterface) {
		this(toURL(host, port), name, mbeanInterface);
	}

	private static JMXServiceURL toURL(String host, String port) {
		try {
			return MBeanUtils.getURL(host, port);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid JMX host or port: " + host + ":" + port, e);
		}
	}

	/**
	 * Starts connecting in the background; does nothing when already started.
	 */
	public void start() {
		synchronized (listeners) {
			if (worker != null) {
				return;
			}
			worker = new Thread(this::run, "MBeanConnector " + name + " at " + url);
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * Stops the background thread and closes the connection (the listeners are told of the loss).
	 */
	public void abort() {
		Thread running;
		synchronized (listeners) {
			running = worker;
			worker = null;
		}
		if (running != null) {
			running.interrupt();
		}
	}

	/**
	 * @return the proxy of the MBean, or null while it is not reached
	 */
	public T getMBean() {
		return mbean;
	}

	public void addMBeanConnectorListener(MBeanConnectorListener<T> listener) {
		listeners.add(listener);
	}

	public void removeMBeanConnectorListener(MBeanConnectorListener<T> listener) {
		listeners.remove(listener);
	}

	/**
	 * @return the connection to the MBean's server while the MBean is reached, else null
	 */
	protected MBeanServerConnection getConnection() {
		return connection;
	}

	protected ObjectName getObjectName() {
		try {
			return new ObjectName(name);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Invalid MBean name " + name, e);
		}
	}

	/**
	 * Tells the listeners that the MBean was found.
	 */
	protected void notifyMBeanFound(T found) {
		for (MBeanConnectorListener<T> listener : listeners) {
			try {
				listener.mbeanFound(found);
			} catch (RuntimeException e) {
				log.warn("A listener of " + name + " failed", e);
			}
		}
	}

	/**
	 * Tells the listeners that the MBean was lost.
	 */
	protected void notifyMBeanLost() {
		for (MBeanConnectorListener<T> listener : listeners) {
			try {
				listener.mbeanLost();
			} catch (RuntimeException e) {
				log.warn("A listener of " + name + " failed", e);
			}
		}
	}

	private boolean isCurrent() {
		synchronized (listeners) {
			return worker == Thread.currentThread();
		}
	}

	private void run() {
		JMXConnector connector = null;
		try {
			while (isCurrent()) {
				if (connector == null) {
					connector = connect();
				} else if (!isReachable()) {
					lose(connector);
					connector = null;
				}
				Thread.sleep(RETRY_MS);
			}
		} catch (InterruptedException e) {
			// aborted
		} finally {
			if (connector != null) {
				lose(connector);
			}
		}
	}

	/**
	 * @return the open connector when the MBean was reached, else null
	 */
	private JMXConnector connect() {
		JMXConnector connector = null;
		try {
			connector = JMXConnectorFactory.connect(url);
			MBeanServerConnection reached = connector.getMBeanServerConnection();
			T proxy = mbeanInterface.cast(MBeanUtils.getMBeanProxy(reached, name, mbeanInterface));
			connection = reached;
			mbean = proxy;
			log.debug("MBean " + name + " found at " + url);
			notifyMBeanFound(proxy);
			return connector;
		} catch (IOException | ServiceException e) {
			log.debug("MBean " + name + " not reached at " + url + ": " + e);
			close(connector);
			return null;
		}
	}

	private boolean isReachable() {
		try {
			return connection.isRegistered(getObjectName());
		} catch (IOException e) {
			return false;
		}
	}

	private void lose(JMXConnector connector) {
		mbean = null;
		connection = null;
		close(connector);
		log.debug("MBean " + name + " lost at " + url);
		notifyMBeanLost();
	}

	private static void close(JMXConnector connector) {
		if (connector != null) {
			try {
				connector.close();
			} catch (IOException e) {
				// the connection is gone already
			}
		}
	}
}
