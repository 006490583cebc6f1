package com.briberia.adapter.gsmservice;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;

import java.rmi.RemoteException;

/**
 * Class handles bind/unbind of an alarm consumer to and from the source
 * within the GSM Aggregator.
 */
public abstract class GSMConsumer implements AlarmConsumer
{
	protected final AlarmConsumer consumer;
	protected final AlarmDescriptor[] desc;
	
	public GSMConsumer(AlarmConsumer consumer, AlarmDescriptor desc)
	{
		this.consumer = consumer;
		// Stored as a one-element array because the activate and deactivate calls take descriptor
		// arrays.
		this.desc = new AlarmDescriptor[]{desc};
	}

	public abstract Alarm bind();
	public abstract void unbind();
	
	public void dispatchAlarms(Alarm[] signal) 
		throws RemoteException
	{
		// Forwards the alarms unchanged; a RemoteException from the wrapped consumer reaches the
		// caller.
		consumer.dispatchAlarms(signal);
	}
}
