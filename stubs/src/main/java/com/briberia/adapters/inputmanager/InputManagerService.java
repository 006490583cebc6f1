// Stand-in for the router input manager, a separate server: the executive starts it with the program,
// which publishes the MBean by which a run assigns and unassigns the router's inputs.
package com.briberia.adapters.inputmanager;

import com.briberia.adapters.inputmanager.remote.InputManagerClient;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers the input manager's {@link InputManagerMBean} with the platform MBean server.
 */
public class InputManagerService implements Serviceable {
	private static final Log log = LogFactory.getLog(InputManagerService.class);

	public void start(String[] args) throws ServiceException {
		try {
			ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(InputManagerClient.getInstance(), InputManagerMBean.class),
					new ObjectName(InputManagerMBean.MBEAN_NAME));
		} catch (JMException e) {
			throw new ServiceException("Cannot start the input manager", e);
		}
	}

	/** The router keeps its routes through a reload: the MBean stays registered. */
	public void reload(String[] args) throws ServiceException {
	}

	public void stop() {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			if (server.isRegistered(new ObjectName(InputManagerMBean.MBEAN_NAME))) {
				server.unregisterMBean(new ObjectName(InputManagerMBean.MBEAN_NAME));
			}
		} catch (JMException e) {
			log.warn("Cannot unregister " + InputManagerMBean.MBEAN_NAME, e);
		}
	}
}
