package com.briberia.icontrol.gsm.common;

import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The alarm server as its remote clients see it: alarm subscriptions and the plug-ins it runs.
 */
public interface GSMServer extends AlarmProducer, Remote {

	PluginDescriptor[] getAlarmConsumerPluginDescriptors() throws RemoteException;

	/** Creates a plug-in instance of the descriptor's class. */
	PluginHandle instantiatePlugin(PluginDescriptor descriptor) throws RemoteException;

	Object getPluginConfiguration(PluginHandle handle, Object key) throws RemoteException;

	void setPluginConfiguration(PluginHandle handle, Object key, Object configuration) throws RemoteException;

	void destroyPlugin(PluginHandle handle) throws RemoteException;

	/** @return the plug-in's UI factory for that toolkit ("javax.swing") and role (net.jini.lookup.ui.MainUI...), marshalled */
	MarshalledObject getPluginUIFactory(PluginHandle handle, String toolkit, String role) throws RemoteException;
}
