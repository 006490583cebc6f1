package com.briberia.store.service;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.store.Store;
import com.briberia.store.StoreFactory;

/**
 * Serves this frame's store to the other frames while this node is the master: the store is
 * registered as the MBean {@value com.briberia.store.Store#OBJECT_NAME} in the platform MBean
 * server, which the frame's JMX connector makes reachable.
 */
public final class StoreService implements Serviceable {

	private static final Log log = LogFactory.getLog(StoreService.class);
	private static final StoreService INSTANCE = new StoreService();

	private StoreService() {
	}

	public static StoreService GetInstance() {
		return INSTANCE;
	}

	public synchronized void start(String[] args) throws ServiceException {
		try {
			ObjectName name = new ObjectName(Store.OBJECT_NAME);
			if (!ManagementFactory.getPlatformMBeanServer().isRegistered(name)) {
				ManagementFactory.getPlatformMBeanServer().registerMBean(StoreFactory.getStoreInstance(), name);
				log.info("Store served as " + name);
			}
		} catch (JMException e) {
			throw new ServiceException(e);
		}
	}

	public void reload(String[] args) throws ServiceException {
		StoreFactory.reinitialize();
	}

	public synchronized void stop() {
		try {
			ObjectName name = new ObjectName(Store.OBJECT_NAME);
			if (ManagementFactory.getPlatformMBeanServer().isRegistered(name)) {
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
				log.info("Store no longer served");
			}
		} catch (JMException e) {
			log.warn("Cannot stop serving the store", e);
		}
	}
}
