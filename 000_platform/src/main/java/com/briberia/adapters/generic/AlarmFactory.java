package com.briberia.adapters.generic;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes alarms from URIs and keeps the alarm of each URI it registered, so that a new status of
 * the same URI updates that alarm.
 */
public class AlarmFactory {

	private final Map<String, AlarmImpl> alarms = new HashMap<String, AlarmImpl>();

	/** @return whether an alarm of that URI was made by {@link #newAlarm} and not removed */
	public synchronized boolean isRegistred(String uri) {
		return alarms.containsKey(uri);
	}

	/**
	 * @return the registered alarm of the URI, or a new one (unknown status) that gets registered
	 */
	public synchronized Alarm newAlarm(String uri, String name, String[] path, String deviceClass, String deviceURI, int type) {
		AlarmImpl alarm = alarms.get(uri);
		if (alarm == null) {
			AlarmDescriptor descriptor = new AlarmDescriptorImpl(URI.create(uri), name, path, deviceClass, deviceURI == null ? null : URI.create(deviceURI), type);
			alarm = new AlarmImpl(descriptor, (byte) -3, (byte) 0, System.currentTimeMillis());
			alarms.put(uri, alarm);
		}
		return alarm;
	}

	/**
	 * @return a new alarm of the URI, to carry an acknowledge or unlatch action
	 */
	public synchronized Alarm newAcknowledgeAlarm(String uri) {
		return new AlarmImpl(newAlarmDescriptor(uri), 0, 0, null, System.currentTimeMillis());
	}

	/** @return the registered descriptor of the URI, or a new one */
	public synchronized AlarmDescriptor newAlarmDescriptor(String uri) {
		AlarmImpl alarm = alarms.get(uri);
		return alarm != null ? alarm.getDescriptor() : new AlarmDescriptorImpl(URI.create(uri));
	}

	public AlarmDescriptor newAlarmDescriptor(URI uri) {
		return newAlarmDescriptor(uri.toString());
	}

	/** @return the descriptor of the removed alarm, null if none was registered */
	public synchronized AlarmDescriptor removeAlarmDescriptor(String uri) {
		AlarmImpl alarm = alarms.remove(uri);
		return alarm == null ? null : alarm.getDescriptor();
	}
}
