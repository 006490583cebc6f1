package com.briberia.icontrol.gsm.common;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Receives the alarms it activated on an {@link AlarmProducer}.
 */
public interface AlarmConsumer extends Remote {

	void dispatchAlarms(Alarm[] alarms) throws RemoteException;
}
