/*
 * Subscribes the wrapped consumer to its single descriptor on the local GSM server from
 * GSMServerFactory. The factory's first call lazily builds that server, along with the codebase,
 * discovery and XML:DB setup. bind returns the first current status or null, and both bind and
 * unbind log a RemoteException rather than throwing it.
 */
package com.briberia.adapter.gsmservice;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.common.GSMServer;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class wraps an alarm consumer and connects it to the source
 * in the local GSM server.
 */
public class LocalGSMConsumer extends GSMConsumer
{
	/**
	 * The static logger.
	 */
	private static final Log log = LogFactory.getLog(LocalGSMConsumer.class);
	
	public LocalGSMConsumer(AlarmConsumer consumer, AlarmDescriptor desc)
	{
		super(consumer, desc);
	}
	
	@Override
	public Alarm bind()
	{
		GSMServer localGSM = GSMServerFactory.getInstance().getGSMServer();
		AlarmProducer.SubscriptionResult sr;
		try
		{
			sr = localGSM.activateAlarms(this, super.desc, null);
		}
		catch (RemoteException e)
		{
			log.error("Error activating alarm", e);
			// Returning null here makes GSMSelector go on to try the aggregator.
			return null;
		}
		if(sr.currentStatus == null)
			return null;
		else
			return sr.currentStatus[0];
	}
	
	@Override
	public void unbind()
	{
		GSMServer localGSM = GSMServerFactory.getInstance().getGSMServer();
		try
		{
			localGSM.deactivateAlarms(this, super.desc);
		}
		catch (RemoteException e)
		{
			log.error("Error deactivating alarm", e);
		}
	}
}
