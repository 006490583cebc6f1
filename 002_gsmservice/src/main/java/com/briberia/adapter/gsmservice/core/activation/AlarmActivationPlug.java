package com.briberia.adapter.gsmservice.core.activation;

import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.AlarmConsumer;

/**
 * An AlarmActivationPlug is in charge of receiving alarm subscriptions and assigning
 * the alarm.
 * 
 * An AlarmActivationPlug manages all the subscriptions for each alarm URINode of a 
 * certain type.
 * 
 * In order to install an AlarmActivationPlug, the class full name must be added to a file
 * called "localGsmActivationPlugs.list" and this file must exists as a resource in the ClassLoader
 * of the AlarmActivationManager class.
 * 
 * If the file doesn't exist, an instance of DAQActivationPlug will be added by default.
 * If you don't want any plug to be added you can provide an empty file.
 *
 */
public interface AlarmActivationPlug {

	/**
	 * The manager routes both activate and deactivate to the first plug, in load order, that
	 * returns true here.
	 */
	boolean supportsAlarm(URINode alarmUri);
	
	void activate(URINode alarmUri, AlarmConsumer consumer);
	
	/**
	 * Receives the same URI and consumer that were given to activate.
	 */
	void deactivate(URINode alarmUri, AlarmConsumer consumer);
	
}
