package com.briberia.commons.management;

import com.briberia.commons.lang.ServiceException;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationEmitter;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;
import javax.management.StandardMBean;
import javax.management.remote.JMXServiceURL;

/**
 * Registers objects as MBeans of this JVM (the platform MBean server, which the frame's JMX
 * connector serves) and makes proxies of local or remote MBeans.
 */
public final class MBeanUtils {

	private MBeanUtils() {
	}

	/**
	 * @return the package of the class, the domain of its MBean names
	 */
	public static String getPackageName(Class<?> type) {
		String name = type.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(0, dot);
	}

	/**
	 * Registers the object as an MBean with the management interface given, whatever the names
	 * of its class and interface. An object that sends notifications is registered so that
	 * listeners can subscribe to them.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void registerMBean(Object implementation, String name, Class<?> mbeanInterface)
			throws MalformedObjectNameException, NotCompliantMBeanException, InstanceAlreadyExistsException,
			MBeanRegistrationException {
		ObjectName objectName = new ObjectName(name);
		Object mbean;
		if (implementation instanceof NotificationEmitter) {
			mbean = new StandardEmitterMBean(implementation, (Class) mbeanInterface, (NotificationEmitter) implementation);
		} else {
			mbean = new StandardMBean(implementation, (Class) mbeanInterface);
		}
		ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, objectName);
	}

	public static void unregisterMBean(String name)
			throws InstanceNotFoundException, MBeanRegistrationException, MalformedObjectNameException {
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(name));
	}

	/**
	 * @param connection the platform MBean server for a local MBean, or a remote connection
	 * @return a proxy calling the MBean through its interface (and subscribing to its
	 *         notifications when the interface is a NotificationBroadcaster)
	 * @throws ServiceException when the name is invalid, the MBean is not registered or the
	 *             connection fails
	 */
	public static Object getMBeanProxy(MBeanServerConnection connection, String name, Class<?> mbeanInterface)
			throws ServiceException {
		try {
			ObjectName objectName = new ObjectName(name);
			if (!connection.isRegistered(objectName)) {
				throw new ServiceException("No MBean " + name);
			}
			return JMX.newMBeanProxy(connection, objectName, mbeanInterface,
					NotificationBroadcaster.class.isAssignableFrom(mbeanInterface));
		} catch (MalformedObjectNameException e) {
			throw new ServiceException("Invalid MBean name " + name, e);
		} catch (IOException e) {
			throw new ServiceException("Cannot reach MBean " + name, e);
		}
	}

	/**
	 * @return the URL of the JMX connector of the host at the port (its RMI registry)
	 */
	public static JMXServiceURL getURL(String host, String port) throws MalformedURLException {
		return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
	}
}
