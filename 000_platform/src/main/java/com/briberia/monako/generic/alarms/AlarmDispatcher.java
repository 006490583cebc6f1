package com.briberia.monako.generic.alarms;

import com.briberia.icontrol.gsm.common.Alarm;

/**
 * Takes alarm statuses by URI, for the alarm server.
 */
public interface AlarmDispatcher {

	/**
	 * @param status the status, or an action: 0x00ff0000 acknowledges, 0x0000ff00 unlatches
	 * @param type the descriptor type of a new alarm
	 */
	void dispatch(String uri, String name, int status, String text, String[] path, String deviceClass, String deviceURI, int type);

	void dispatch(String uri, int status, String text);

	void dispatch(String uri, int status);

	void dispatch(String uri, String text);

	/** Drops every alarm whose URI starts with the base URI. */
	void unregister(String baseURI);

	void dispatchAlarms(Alarm[] alarms);
}
