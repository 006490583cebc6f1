package com.briberia.icontrol.gsm.service.proxy;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.common.GSMServer;
import com.briberia.icontrol.gsm.common.PluginDescriptor;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.common.Schedule;
import com.briberia.icontrol.gsm.service.GSMService;

import java.io.Serializable;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

/**
 * The proxy of a {@link GSMService} that is registered with the Jini lookup services: clients get
 * a copy of it and each call goes over RMI to the service. Two proxies of the same service are
 * equal.
 */
public class GSMProxy implements GSMServer, AlarmConsumer, Serializable {
	private static final long serialVersionUID = 1L;

	/** the RMI stub of the service */
	private final GSMServer server;

	/**
	 * @param service an exported service
	 * @throws RemoteException if the service is not exported
	 */
	public GSMProxy(GSMService service) throws RemoteException {
		server = (GSMServer) RemoteObject.toStub(service);
	}

	public AlarmProducer.SubscriptionResult activateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors, Schedule schedule) throws RemoteException {
		return server.activateAlarms(consumer, descriptors, schedule);
	}

	public void deactivateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors) throws RemoteException {
		server.deactivateAlarms(consumer, descriptors);
	}

	public void dispatchAlarms(Alarm[] alarms) throws RemoteException {
		((AlarmConsumer) server).dispatchAlarms(alarms);
	}

	public PluginDescriptor[] getAlarmConsumerPluginDescriptors() throws RemoteException {
		return server.getAlarmConsumerPluginDescriptors();
	}

	public PluginHandle instantiatePlugin(PluginDescriptor descriptor) throws RemoteException {
		return server.instantiatePlugin(descriptor);
	}

	public Object getPluginConfiguration(PluginHandle handle, Object key) throws RemoteException {
		return server.getPluginConfiguration(handle, key);
	}

	public void setPluginConfiguration(PluginHandle handle, Object key, Object configuration) throws RemoteException {
		server.setPluginConfiguration(handle, key, configuration);
	}

	public void destroyPlugin(PluginHandle handle) throws RemoteException {
		server.destroyPlugin(handle);
	}

	public MarshalledObject getPluginUIFactory(PluginHandle handle, String toolkit, String role) throws RemoteException {
		return server.getPluginUIFactory(handle, toolkit, role);
	}

	public boolean equals(Object other) {
		return other instanceof GSMProxy && server.equals(((GSMProxy) other).server);
	}

	public int hashCode() {
		return server.hashCode();
	}

	public String toString() {
		return "GSMProxy[" + server + "]";
	}
}
