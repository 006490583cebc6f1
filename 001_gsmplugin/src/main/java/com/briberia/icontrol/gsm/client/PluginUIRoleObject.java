package com.briberia.icontrol.gsm.client;

import com.briberia.icontrol.gsm.common.AlarmDescriptor;

import net.jini.core.lookup.ServiceItem;

/**
 * The role object a client hands to the UI factory of a GSM plug-in: the GSM service the plug-in
 * runs in (serviceItem.service is its GSMServer proxy), the alarms the user selected for it, and
 * whether the plug-in has been saved already (a plug-in never saved is destroyed when its dialog is
 * cancelled).
 */
public class PluginUIRoleObject {
	public ServiceItem serviceItem;
	public AlarmDescriptor[] alarms;
	public boolean alreadySaved;
}
