package com.briberia.adapter.gsmplugin.alarm.consumers;

import com.briberia.commons.net.NetInfo;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.plugins.consumers.SMTPPlugin;

import org.xmldb.api.modules.XMLResource;

/**
 * This SMTPPlugin is named KxSMTPPlugin in order to use the plugin manager from GSM.
 * It only initialises when running on the master slot.
 * Here's the plugin manager configuration we used on KX:
 * &lt;gsmPluginManagerConfig&gt;
 *		&lt;pluginHandle className="com.briberia.adapter.gsmplugin.alarm.consumers.KxSMTPPlugin" instanceName="SMTP Plugin" alternateIds="com.briberia.icontrol.gsm.server.plugins.consumers.SMTPPlugin"/&gt;
 * &lt;/gsmPluginManagerConfig&gt;
 *
 */
public class KxSMTPPlugin extends SMTPPlugin
{
	/**
	 * Initialises only on the master slot; elsewhere init reports false without calling
	 * SMTPPlugin.init.
	 */
	@Override
	public boolean init(XMLResource persistentData, GSMServer isvr) {
		// Stays false off the master slot, so the plugin manager sees a failed init there.
		boolean res = false;
		if(NetInfo.isMaster()) {
			res = super.init(persistentData, isvr);
		}
		return res;
	}	
}
