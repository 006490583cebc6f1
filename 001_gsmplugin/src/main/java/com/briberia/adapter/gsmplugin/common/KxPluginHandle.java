package com.briberia.adapter.gsmplugin.common;

import com.briberia.icontrol.gsm.common.PluginHandle;

/**
 * This class is used together with pluginManagers (the GSM embedded and the kx one) 
 * to set an alternate plugin; so in one hand, one cannot start a plugin on both
 * embedded and master slot, and on the other hand, the normal plugins name are used to 
 * re-route them to another plugin.
 *
 */
public class KxPluginHandle extends PluginHandle
{
	public static final String SQL_LOG_PLUGIN = "com.briberia.icontrol.gsm.server.plugins.consumers.SQLLogPlugin";
	public static final String KX_SQL_LOG_PLUGIN = "com.briberia.adapter.gsmplugin.alarm.consumers.KxSQLLogPlugin";
		
	public KxPluginHandle(String plugin, String instance, String variant) 
	{
		super(plugin, instance, variant);
	}

	@Override
	public boolean isA(String type) 
	{
		// A handle whose class is KxSQLLogPlugin also answers true for the stock SQLLogPlugin
		// type, so lookups by the normal name reach the master-slot variant.
		if(SQL_LOG_PLUGIN.equals(type))
		{
			if(getClassName().equals(KX_SQL_LOG_PLUGIN))
			{			
				return true;
			}
		}
		return super.isA(type);
	}
	
}
