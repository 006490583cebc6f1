package com.briberia.adapter.gsmplugin.daq;

import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.data.Status;

import java.util.Hashtable;
import java.util.Map;

/**
 * All GSMAlarmFactory are a good example of the factory pattern.
 * They are responsible to create the alarms (new connector to the GSM-OS core).
 * In addition, each factory maintains a table with the URI of alarms and their definition.
 *
 */
public abstract class AbstractGSMAlarmFactory implements GSMAlarmFactory
{
	
	/**
	 * Hashtable synchronises each call on itself; getAlarmURIs locks the same monitor to copy the
	 * keys consistently.
	 */
	protected final Map<URINode, AlarmDescriptorImpl> alarmDescriptors = new Hashtable<URINode, AlarmDescriptorImpl>();
	protected final DAQBridge daq;

	public AbstractGSMAlarmFactory(DAQBridge daq)
	{
		this.daq = daq;
	}
	
	/**
	 * Clear the current list of alarm descriptor.
	 */
	public void clearAll() {
		alarmDescriptors.clear();
	}
	
	/**
	 * Return all the URI for which the factory can handle an alarm.
	 * @return the registered alarm URIs.
	 */
	public URINode[] getAlarmURIs() 
	{
		synchronized(alarmDescriptors)
		{
			// Returns a copy, so callers may iterate while descriptors change; an empty table
			// gives an empty array.
			return alarmDescriptors.keySet().toArray(new URINode[0]);
		}
	}
	
	/**
	 * Verify if an alarm path is registered and therefore is known with this factory. 
	 * @param theURI
	 * @return true if the URI is managed.
	 */
	public boolean contains(URINode theURI) {
		return alarmDescriptors.containsKey(theURI);
	}

	/**
	 * Update the descriptor of a given alarm.
	 * @param uri The alarm path.
	 * @param descriptor The descriptor to set at this path.
	 */
	public void updateDescriptor(URINode uri, AlarmDescriptorImpl descriptor) 
	{
		alarmDescriptors.put(uri, descriptor);	
	}
	
	/**
	 * Returns null instead of throwing when the DAQ cannot report the equipment name.
	 */
	protected String getDevClass()
	{
		String tmp;
		try
		{
			tmp = daq.getEquipmentName();
		}
		catch (DAQException e1)
		{
			tmp = null;
		}
		
		return tmp;
	}
	
	protected abstract URINode getAlarmURI(Status status);

	protected abstract URINode getDevURI(Status status);

	protected abstract EmbeddedDAQPlugin getPlugin();

}
