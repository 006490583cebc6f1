/*
 * Keeps an in-memory map from alarm URIs to a log-enabled flag, filled from the SNMP trap-enabled
 * beans and kept current by observing database events on that bean DAO. isLogEnabled reads only
 * this map. When an event changes a URI's flag, updateAlarmDescriptor fetches the live alarm from
 * the GSM server, rebuilds its descriptor with a recomputed type, stores it in the plugin's alarm
 * factory and dispatches a copied alarm back to the GSM. The constructor fills the map before
 * registering as a listener, and the methods that change the map are synchronized on this
 * instance.
 */
package com.briberia.adapter.gsmplugin.daq.util;

import com.briberia.adapter.gsmplugin.daq.EmbeddedDAQPlugin;
import com.briberia.adapters.generic.UriResolver;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.util.AlarmUtils;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.snmp.SnmpTrapEnabledBean;
import com.briberia.store.hibernatedb.event.DatabaseEvent;
import com.briberia.store.hibernatedb.event.DatabaseEventTypeEnum;

import java.net.URI;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class AlarmConfigurationHandler implements Observer
{
    private static final Logger log = Logger.getLogger(AlarmConfigurationHandler.class);
 
    /**
     * Keyed by the URIs stored in the beans, which updateAlarmDescriptor resolves before talking
     * to the GSM. reloadAlarmConfiguration replaces this map as a whole rather than editing it.
     */
    private Map<URINode,AlarmConfig> configCache = new Hashtable<URINode, AlarmConfig>();
    private final GSMServer gsm;
    private final UriResolver uriResolver = new UriResolver();
    private final EmbeddedDAQPlugin plugin;
    
    public AlarmConfigurationHandler(GSMServer gsm, EmbeddedDAQPlugin plugin)
    {
        this.gsm = gsm;
        this.plugin = plugin;
        // The initial load passes updateDescriptor=false, so startup fills the cache without
        // touching any alarm descriptor.
        loadAlarmConfiguration();
        BeanDAO<SnmpTrapEnabledBean> trapEnabledDAO = DAOManager.
                getFactory().getBeanDAO(BeanClassEnum.SNMP_TRAPENABLED);
        trapEnabledDAO.bindDAOListener(this);
     }
    
    
    public boolean isLogEnabled(URI uri) {
    	
    	AlarmConfig config = null;
    	
    	try {
			// Incoming URIs are converted to the unresolved form so they match the bean URIs used
			// as keys.
			URINode uriNode = uriResolver.getUnresolvedURI(uri);
			config = configCache.get(uriNode);
		} catch (Exception e) {
			log.warn("isLogEnabled - Could not unresolve uri : "+uri);
		}
    	
     	// URIs with no cache entry count as log-disabled.
     	return config != null ? config.isLogEnabled() : false;
    }
    
    private synchronized void loadAlarmConfiguration() 
    {
    	long t0 = System.currentTimeMillis();
    	configCache.clear();
    	BeanDAO<SnmpTrapEnabledBean> trapEnabledDAO = DAOManager.
    		getFactory().getBeanDAO(BeanClassEnum.SNMP_TRAPENABLED);
    	
    	List<SnmpTrapEnabledBean> trapEnabledBeans = trapEnabledDAO.getAllBeans();
    	
    	for (SnmpTrapEnabledBean bean : trapEnabledBeans)
    	{
    		// Only the cache is filled here, and no GSM calls are made.
    		updateCache(bean.getUri(), bean.isLogEnabled(), false,false);
		}	
    
    	long total = System.currentTimeMillis() - t0; // log time
     	log.info("loadAlarmConfiguration - load completed in : "+total+" ms");
    }
    

    
    private synchronized void reloadAlarmConfiguration() 
    {
    	long t0 = System.currentTimeMillis();
    	// The new map is built separately and swapped in at the end. The copy of the old map is
    	// consumed below to find URIs that were removed from the database.
    	Map<URINode,AlarmConfig> tempConfigCache = new Hashtable<URINode, AlarmConfig>();
    	Map<URINode,AlarmConfig> oldConfigCache = new Hashtable<URINode, AlarmConfig>(configCache);
    	
    	BeanDAO<SnmpTrapEnabledBean> trapEnabledDAO = DAOManager.
    							getFactory().getBeanDAO(BeanClassEnum.SNMP_TRAPENABLED);

    	List<SnmpTrapEnabledBean> trapEnabledBeans = trapEnabledDAO.getAllBeans();
    	
    	for (SnmpTrapEnabledBean bean : trapEnabledBeans)
    	{
    		URINode uri = bean.getUri();
    		boolean logEnabled = bean.isLogEnabled();
    		AlarmConfig config = new AlarmConfig(uri,logEnabled);
    		tempConfigCache.put(uri, config);
    		
    		// Removing each bean's URI from a copy of the old map leaves only URIs no longer in the
    		// database. Those are turned off in the loop below.
    		AlarmConfig oldConfig = oldConfigCache.remove(uri);
    		// A URI not previously cached is treated as formerly disabled, so only a new true
    		// value causes a descriptor update.
    		if (oldConfig != null)
    			updateAlarmDescriptor(uri,oldConfig.isLogEnabled(), logEnabled);
    		else
    			updateAlarmDescriptor(uri,false, logEnabled);
 		}	
    	
    	// What remains had a cache entry but no bean any more. Each one that was enabled is
    	// switched to false, and disabled ones are left alone because the flags match.
    	for (AlarmConfig config : oldConfigCache.values())
    	{
    		updateAlarmDescriptor(config.getUri(), config.isLogEnabled(), false);
 		}	
    	configCache = tempConfigCache;
    	
    	long total = System.currentTimeMillis() - t0; // log time
 		log.info("reloadAlarmConfiguration - reload completed in : "+total+" ms");
    }
    
    private synchronized void updateAlarmDescriptor(URINode uri, boolean oldLogEnabled, boolean logEnabled)
    {
    	// Equal flags return at once with no resolution and no GSM call.
    	if (logEnabled != oldLogEnabled) // If the LogEnabled value is not the same then we will need to update the Alarm descriptor
    	{
    		URINode resolvedUri = null;
    		try {
    			// If resolution fails, the whole descriptor update for this URI is skipped.
    			resolvedUri = uriResolver.getResolvedURI(uri.toURI());
    		} catch (Exception e) {
    			log.error("updateCache - Could not resolve uri :"+uri,e);
    			return; 
    		}
    		
			AlarmDescriptor desc = new AlarmDescriptorImpl(resolvedUri.toURI());
			AlarmProducer.SubscriptionResult result = gsm.activateAlarms(null, new AlarmDescriptor[]{desc}, null);

			// Only the first current status entry is used. An empty or null result means nothing
			// is updated.
			if ((result.currentStatus != null) && (result.currentStatus.length > 0))
			{
				Alarm alarm = result.currentStatus[0];
				
				// Update the alarm descriptor with the change to the logEnabled value
				AlarmDescriptor currentDesc = alarm.getDescriptor();
    			// The new type keeps only bit 0x1 of the current type. For example, current 0x13
    			// with logging off gives 0x1 | 0x10 = 0x11, and current 0x6 with logging on gives
    			// 0x4.
    			int newType = (currentDesc.getType() & 0x1);
    			
    			// type flags: 0x4 when bit 0x1 is not set, 0x10 when logging is disabled
    			if (newType == 0)
    				newType |= 0x4;
    			
    			if (!logEnabled)
    				newType |= 0x10;
    			
    			// All descriptor fields except the type are carried over from the current
    			// descriptor.
    			AlarmDescriptorImpl newDesc = new AlarmDescriptorImpl(
    													currentDesc.getURI(),
    													currentDesc.getFriendlyName(null),
    													currentDesc.getPath(),
    													currentDesc.getDeviceClass(),
    													currentDesc.getDeviceURI(),
    													newType);
    			
    			// The sort key and sort path are not constructor arguments, so they are copied
    			// across afterwards.
    			newDesc.setSortKey(currentDesc.getSortKey(null));
    			newDesc.setSortPath(currentDesc.getSortPath());
    			// The factory is updated before dispatch, so it holds the new descriptor even if
    			// dispatch fails below.
    			plugin.getAlarmFactory().updateDescriptor(resolvedUri,newDesc);

				// Update the alarm object with the change to the descriptor 
    			AlarmImpl newAlarm = AlarmUtils.copy(alarm);
    			newAlarm.setDescriptor(newDesc);
    			
    			// Dispatch the updated Alarm to the GSM to update the in memory active alarms store 
				try {
					gsm.dispatchAlarms(new Alarm[]{newAlarm},plugin);
				} catch (GSMServer.PluginNotOwnerException e) {
					// An ownership failure is only logged, so the GSM keeps the old alarm while
					// the factory already has the new descriptor.
					log.error("updateCache - Could not dispatch alarm",e);
				}    			
			}
    	}
   	
    }
    
	private synchronized void updateCache(URINode uri, boolean logEnabled, boolean updateDescriptor, boolean deleted)
    {	
		if (uri == null)
			return;
		
		// An absent entry counts as false, the same default that isLogEnabled uses.
		boolean oldLogEnabled = configCache.get(uri) != null ? configCache.get(uri).isLogEnabled() : false;
		
    	// For a delete, the caller passes logEnabled=false, so removing a previously enabled URI
    	// also triggers a descriptor update to false.
    	if (!deleted)
    	{
	    	AlarmConfig config = new AlarmConfig(uri,logEnabled);
	    	configCache.put(uri, config);
    	}
    	else
    		configCache.remove(uri);
    		
    	if (updateDescriptor) 
    		updateAlarmDescriptor(uri, oldLogEnabled, logEnabled);
    }
    

	public void update(Observable o, Object arg)
	{
		// Arguments that are not collections are ignored.
		if (arg instanceof Collection<?>)
		{
			Collection<DatabaseEvent> events = (Collection<DatabaseEvent>) arg; 
			
			for (DatabaseEvent e : events)
			{
				if (e.getOptype() == DatabaseEventTypeEnum.UPDATEALL)
				{
					// A full reload rereads every bean, so the rest of the batch is skipped.
					reloadAlarmConfiguration();
					return;
				}
				else if (e.getOptype() == DatabaseEventTypeEnum.UPDATE ||
						e.getOptype() == DatabaseEventTypeEnum.ADD)
				{		
					// The bean is re-read by uuid. If it cannot be retrieved, the result is null
					// and the event is dropped.
					SnmpTrapEnabledBean bean = retrieveFromUuid(e.getUuid());
					if (bean != null)
						updateCache(bean.getUri(),bean.isLogEnabled(), true,false);
				}
				
				else if (e.getOptype() == DatabaseEventTypeEnum.DELETE)
				{
					String uuid = e.getUuid();
					// A deleted bean can no longer be read, so its URI is derived from the uuid
					// instead.
					String uriString = SnmpTrapEnabledBean.convertUuidToUri(uuid);
					URINode uri =  URITreeNode.create(uriString);
					updateCache(uri,false, true,true);
				}
			}
		}
	}
	
	private SnmpTrapEnabledBean retrieveFromUuid(String uuid) {
		
		SnmpTrapEnabledBean bean = null;
		
		BeanDAO<SnmpTrapEnabledBean> trapEnabledDAO = DAOManager.
				getFactory().getBeanDAO(BeanClassEnum.SNMP_TRAPENABLED);
		
		try {
			bean = (SnmpTrapEnabledBean)trapEnabledDAO.retrieve(uuid);
		} catch (Exception e1) {
			// Any retrieval exception is logged, and null is returned.
			log.warn("retrieveFromUuid - Could not get bean with uuid = "+uuid);
		}
		return bean;
	}
    
    /**
     * An immutable pair of a URI and its flag. reloadAlarmConfiguration uses the URI to turn off
     * entries that are no longer in the database.
     */
    private class AlarmConfig
	{
		private final boolean logEnabled;
		private final URINode uri;
		
		public AlarmConfig(URINode uri, boolean logEnabled) 
		{
			this.uri = uri;
			this.logEnabled = logEnabled;
		}
		
		public boolean isLogEnabled()
		{
			return logEnabled;
		}

		public URINode getUri()
		{
			return uri;
		}
		
		
	}
}
