package com.briberia.adapter.gsmplugin.alarm.consumers;

import com.briberia.commons.net.NetInfo;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.core.Plugin;
import com.briberia.icontrol.gsm.server.plugins.consumers.SQLLogPlugin;

import org.xmldb.api.modules.XMLResource;

/**
 * This consumer follow the model build by 
 * <code>com.briberia.icontrol.gsm.server.plugins.consumers.SQLLogPlugin</code>.
 * The only modification is that it activate only if
 * it is run on the master slot.
 * This way the DB is only accessible from the master slot.
 * Additionally, its initialisation is synchronised.
 *
 */
public class KxSQLLogPlugin extends SQLLogPlugin
{
	/**
	 * Does the initialisation of the plugin. 
	 * @param persistentData XMLResource saved.
	 * @param isvr The GSMServer instance.
	 * @return true if everything is fine.
	 */
	public boolean init(XMLResource persistentData, GSMServer isvr) {
		// Non-master slots return false without initialising, so the database is reachable only
		// from the master slot.
		boolean res = false;
		if(NetInfo.isMaster())
		{
			// Locks on this plugin so concurrent init calls run doInit one at a time.
			synchronized(this)
			{
				res = doInit(persistentData, isvr);				
			}		
		}
		return res;
	}

	@Override
	public void pluginReady(Plugin consumer, PluginHandle handle, Object resource)
	{
		// Readiness notices are ignored off the master slot, matching init.
		if(NetInfo.isMaster())
		{
			super.pluginReady(consumer, handle, resource);
		}
	}
}
