package com.briberia.icontrol.gsm.service;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.common.GSMServer;
import com.briberia.icontrol.gsm.common.PluginDescriptor;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.common.Schedule;

import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The alarm server as a network service: an RMI object, exported when it is made, that serves
 * the remote clients for the server it wraps. Alarm subscriptions go through the subscription
 * front of a local alarm server ({@link com.briberia.icontrol.gsm.server.core.GSMServer#getMultiGSMWrapper()}),
 * which also reaches the other servers. Alarms that clients send (an acknowledge, an unlatch...)
 * go to the local alarm server.
 */
public class GSMService extends UnicastRemoteObject implements GSMServer, AlarmConsumer {
	private static final long serialVersionUID = 1L;

	/** the wrapped alarm server */
	protected GSMServer gsm;

	/**
	 * Exports the service on an anonymous port.
	 * 
	 * @param gsm the alarm server to serve
	 */
	public GSMService(GSMServer gsm) throws RemoteException {
		super();
		this.gsm = gsm;
	}

	public AlarmProducer.SubscriptionResult activateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors, Schedule schedule) throws RemoteException {
		com.briberia.icontrol.gsm.server.core.GSMServer local = getLocalServer();
		if (local != null) {
			return local.getMultiGSMWrapper().activateAlarms(consumer, descriptors, schedule);
		}
		return gsm.activateAlarms(consumer, descriptors, schedule);
	}

	public void deactivateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors) throws RemoteException {
		com.briberia.icontrol.gsm.server.core.GSMServer local = getLocalServer();
		if (local != null) {
			local.getMultiGSMWrapper().deactivateAlarms(consumer, descriptors);
		} else {
			gsm.deactivateAlarms(consumer, descriptors);
		}
	}

	/**
	 * Takes alarms from a client and hands them to the local alarm server.
	 * 
	 * @throws RemoteException when the wrapped server is not a local one
	 */
	public void dispatchAlarms(Alarm[] alarms) throws RemoteException {
		com.briberia.icontrol.gsm.server.core.GSMServer local = getLocalServer();
		if (local == null) {
			throw new RemoteException("the alarm server " + gsm + " takes no alarms from clients");
		}
		local.dispatchAlarms(alarms);
	}

	public PluginDescriptor[] getAlarmConsumerPluginDescriptors() throws RemoteException {
		return gsm.getAlarmConsumerPluginDescriptors();
	}

	public PluginHandle instantiatePlugin(PluginDescriptor descriptor) throws RemoteException {
		return gsm.instantiatePlugin(descriptor);
	}

	public Object getPluginConfiguration(PluginHandle handle, Object key) throws RemoteException {
		return gsm.getPluginConfiguration(handle, key);
	}

	public void setPluginConfiguration(PluginHandle handle, Object key, Object configuration) throws RemoteException {
		gsm.setPluginConfiguration(handle, key, configuration);
	}

	public void destroyPlugin(PluginHandle handle) throws RemoteException {
		gsm.destroyPlugin(handle);
	}

	public MarshalledObject getPluginUIFactory(PluginHandle handle, String toolkit, String role) throws RemoteException {
		return gsm.getPluginUIFactory(handle, toolkit, role);
	}

	/** @return the wrapped server when it runs in this JVM, else null */
	private com.briberia.icontrol.gsm.server.core.GSMServer getLocalServer() {
		if (gsm instanceof com.briberia.icontrol.gsm.server.core.GSMServer) {
			return (com.briberia.icontrol.gsm.server.core.GSMServer) gsm;
		}
		return null;
	}
}
