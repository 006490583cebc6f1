/*
 * Subscribes the wrapped consumer to its single descriptor through the process-wide GSMAggregator
 * singleton. Both bind and unbind cast that singleton to EmbeddedGSMAggregator and call its
 * superActivateAlarms and superDeactivateAlarms methods.
 */
package com.briberia.adapter.gsmservice;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.common.GSMAggregator;

/**
 * Class wraps an alarm consumer and connects it to the source
 * within the GSM Aggregator.
 */
public class GSMAggregatorConsumer extends GSMConsumer
{
	public GSMAggregatorConsumer(AlarmConsumer consumer, AlarmDescriptor desc)
	{
		super(consumer, desc);
	}

	@Override
	public Alarm bind()
	{
		EmbeddedGSMAggregator embeddedGSMAggregator = 
			(EmbeddedGSMAggregator)GSMAggregator.getInstance();
		AlarmProducer.SubscriptionResult sr = 
			embeddedGSMAggregator.superActivateAlarms(this, super.desc, null);
		// Only element 0 is returned, which matches the one-element desc array built by
		// GSMConsumer. A null currentStatus yields null, which GSMSelector treats as no remote
		// alarm.
		if(sr.currentStatus != null)
			return sr.currentStatus[0];
		else
			return null;
	}

	@Override
	public void unbind()
	{
		EmbeddedGSMAggregator embeddedGSMAggregator = 
			(EmbeddedGSMAggregator)GSMAggregator.getInstance();
		embeddedGSMAggregator.superDeactivateAlarms(this, super.desc);
	}
}
