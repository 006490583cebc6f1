package com.briberia.commons.management;

import com.briberia.commons.lang.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Proxies of remote MBeans over one shared connection per JMX URL. A connection that fails, or
 * is reset, is dropped and the {@link DisconnectNotification}s of its proxies are told.
 */
public final class JmxConnectionManager {

	private static final Log log = LogFactory.getLog(JmxConnectionManager.class);

	private static final JmxConnectionManager INSTANCE = new JmxConnectionManager();

	private static final class Connection {
		final JMXConnector connector;
		final MBeanServerConnection server;
		final List<DisconnectNotification> watchers = new CopyOnWriteArrayList<DisconnectNotification>();

		Connection(JMXConnector connector) throws IOException {
			this.connector = connector;
			this.server = connector.getMBeanServerConnection();
		}
	}

	/** The open connections, by URL. */
	private final Map<String, Connection> connections = new HashMap<String, Connection>();

	private JmxConnectionManager() {
	}

	public static JmxConnectionManager getInstance() {
		return INSTANCE;
	}

	public <T> T getMBeanProxy(JMXServiceURL url, String name, Class<T> mbeanInterface, long timeoutMs)
			throws ServiceException {
		return getMBeanProxy(url, name, mbeanInterface, timeoutMs, null);
	}

	/**
	 * @param timeoutMs how long to wait for a new connection
	 * @param watcher told when the connection of the proxy is lost; may be null
	 * @throws ServiceException when the connection cannot be made in time or the MBean is not there
	 */
	public <T> T getMBeanProxy(JMXServiceURL url, String name, Class<T> mbeanInterface, long timeoutMs,
			DisconnectNotification watcher) throws ServiceException {
		Connection connection = getConnection(url, timeoutMs);
		T proxy = mbeanInterface.cast(MBeanUtils.getMBeanProxy(connection.server, name, mbeanInterface));
		if (watcher != null) {
			connection.watchers.add(watcher);
		}
		return proxy;
	}

	/**
	 * Closes the connection of the URL, if any, and tells its proxies' watchers.
	 */
	public void resetConnection(String jmxUrl) {
		String key;
		try {
			key = new JMXServiceURL(jmxUrl).toString();
		} catch (MalformedURLException e) {
			key = jmxUrl;
		}
		Connection connection;
		synchronized (connections) {
			connection = connections.remove(key);
		}
		if (connection != null) {
			drop(connection);
		}
	}

	private Connection getConnection(final JMXServiceURL url, long timeoutMs) throws ServiceException {
		String key = url.toString();
		synchronized (connections) {
			Connection open = connections.get(key);
			if (open != null) {
				return open;
			}
		}
		FutureTask<JMXConnector> connect = new FutureTask<JMXConnector>(() -> JMXConnectorFactory.connect(url));
		Thread connecting = new Thread(connect, "JMX connection to " + key);
		connecting.setDaemon(true);
		connecting.start();
		final Connection connection;
		try {
			connection = new Connection(connect.get(timeoutMs, TimeUnit.MILLISECONDS));
		} catch (TimeoutException e) {
			connect.cancel(true);
			throw new ServiceException("No JMX connection to " + key + " within " + timeoutMs + " ms");
		} catch (ExecutionException | IOException e) {
			throw new ServiceException("Cannot connect to " + key, e instanceof ExecutionException ? e.getCause() : e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceException("Interrupted while connecting to " + key, e);
		}
		synchronized (connections) {
			Connection open = connections.get(key);
			if (open != null) {
				close(connection.connector);
				return open;
			}
			connections.put(key, connection);
		}
		connection.connector.addConnectionNotificationListener((notification, handback) -> {
			String type = notification.getType();
			if (JMXConnectionNotification.FAILED.equals(type) || JMXConnectionNotification.CLOSED.equals(type)) {
				boolean current;
				synchronized (connections) {
					current = connections.remove(key, connection);
				}
				if (current) {
					log.info("JMX connection to " + key + " lost");
					drop(connection);
				}
			}
		}, null, null);
		return connection;
	}

	private static void drop(Connection connection) {
		close(connection.connector);
		for (DisconnectNotification watcher : connection.watchers) {
			watcher.disconnectNotification();
		}
	}

	private static void close(JMXConnector connector) {
		try {
			connector.close();
		} catch (IOException e) {
			// gone already
		}
	}
}
