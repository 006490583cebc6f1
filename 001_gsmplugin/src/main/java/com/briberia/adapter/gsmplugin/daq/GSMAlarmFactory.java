package com.briberia.adapter.gsmplugin.daq;

import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.monako.data.Status;

/**
 * Definition of the alarm factory responsible to create alarm given the resources and 
 * broadcast them to the GSM-OS core.
 *
 */
public interface GSMAlarmFactory
{	
	/**
	 * Verify if an alarm is registered with its URI.
	 * @param data
	 * @return true if the alarm is registered.
	 */
	public boolean isRegistred(Status data);
	
	/**
	 * Create a new alarm given its related resource.
	 * @param data
	 * @return a new initiated alarm instanced.
	 */
	public Alarm createAlarm(Status data);
	
	/**
	 * Remove the alarm from the table of known alarm.
	 * @param state
	 * @return the currently known descriptor of the alarm removed.
	 */
	public AlarmDescriptor removeAlarm(Status state);
	
	
	/**
	 * Clear the current list of alarm descriptor.
	 */
	public void clearAll();
	
	/**
	 * Return all the URI for which the factory can handle an alarm.
	 */
	public URINode[] getAlarmURIs();

	/**
	 * Verify if there is an alarm which belongs to this factory at the path described by 
	 * the URI.
	 * @param theURI
	 * @return true if the URI is managed by this factory.
	 */
	boolean contains(URINode theURI);
	
	/**
	 * Update the descriptor of a given alarm.
	 * @param uri The alarm path.
	 * @param descriptor The descriptor to set at this path.
	 */
	public void updateDescriptor(URINode uri, AlarmDescriptorImpl descriptor);
}
