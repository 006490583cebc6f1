package com.briberia.adapter.gsmservice;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;

import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class handles selection of GSM Aggregator consumers based on whether they
 * are locally available or not.
 */
public class GSMSelector
{
	/**
	 * The static logger.
	 */
	private static final Log log = LogFactory.getLog(GSMSelector.class);
	
	private List binded = new Vector();
	private AlarmDescriptor desc;
	private AlarmConsumer consumer;

	/**
	 * Constructor.
	 * @param desc - the input alarm descriptor
	 * @param consumer - the alarm consumer dispatching the alarm
	 */
	public GSMSelector(AlarmDescriptor desc, AlarmConsumer consumer)
	{
		this.desc = desc;
		this.consumer = consumer;
	}
	
	/**
	 * Tries the local GSM server first and falls back to the aggregator only when the local alarm
	 * is null or its current state is -3. A remote alarm, when found, wins; otherwise the local
	 * result, possibly null, is returned.
	 */
	public Alarm bind()
	{
		// first, try locally
		LocalGSMConsumer localConsumer = new LocalGSMConsumer(consumer, desc);
		Alarm localAlarm = localConsumer.bind();
		// Recorded even when bind returned null, so unbind releases every subscription that was
		// attempted.
		binded.add(localConsumer);
		if(localAlarm == null || localAlarm.getState() == -3)
		{
			// then try with the EmbeddedGSMAggregator
			GSMAggregatorConsumer remoteConsumer = new GSMAggregatorConsumer(consumer, desc);
			Alarm remoteAlarm = remoteConsumer.bind();
			binded.add(remoteConsumer);
			if(remoteAlarm != null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Found remote alarm " + desc);
				}			
				return remoteAlarm;
			}
			else
			{
				// fall back to the local alarm when no remote alarm was found.
				return localAlarm;
			}
		}
		else
		{
			if (log.isDebugEnabled())
			{
				log.debug("Found local alarm " + desc);
			}			
			return localAlarm;
		}
	}
	
	public void unbind()
	{
		for(int x=0; x < binded.size(); x++)
		{
			GSMConsumer consumer = (GSMConsumer)binded.get(x);
			consumer.unbind();
		}
		// Cleared so a later bind starts with an empty list.
		binded.clear();
	}
}
