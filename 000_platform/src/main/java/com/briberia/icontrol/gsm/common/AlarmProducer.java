package com.briberia.icontrol.gsm.common;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Serves alarm subscriptions. A null consumer only asks for the current statuses; null
 * descriptors with a consumer stand for every alarm.
 */
public interface AlarmProducer extends Remote {

	/**
	 * The answer to an activation: the current status of each descriptor, in the order asked.
	 */
	public static class SubscriptionResult implements Serializable {

		private static final long serialVersionUID = 1L;

		public Alarm[] currentStatus;
	}

	SubscriptionResult activateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors, Schedule schedule) throws RemoteException;

	void deactivateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors) throws RemoteException;
}
