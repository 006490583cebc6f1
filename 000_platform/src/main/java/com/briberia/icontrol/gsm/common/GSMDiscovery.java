package com.briberia.icontrol.gsm.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The alarm servers found on the network, as the discovery reports them.
 */
public class GSMDiscovery {

	private static final Log log = LogFactory.getLog(GSMDiscovery.class);

	private static final GSMDiscovery instance = new GSMDiscovery();

	/** One alarm server found: its service item and the address it was found at. */
	public static class GSMEntry {
		public ServiceItem serviceItem;
		public String ip;

		GSMEntry(ServiceItem serviceItem, String ip) {
			this.serviceItem = serviceItem;
			this.ip = ip;
		}

		@Override
		public String toString() {
			return ip + " " + serviceItem.serviceID;
		}
	}

	private final Map<ServiceID, GSMEntry> gsms = new LinkedHashMap<ServiceID, GSMEntry>();

	public static GSMDiscovery getInstance() {
		return instance;
	}

	/** @return a snapshot of the {@link GSMEntry} known now */
	public synchronized Collection getGSMs() {
		return new ArrayList<GSMEntry>(gsms.values());
	}

	public synchronized void serviceAdded(ServiceItem item, String ip) {
		log.info("serviceAdded - " + ip + " " + item.serviceID);
		gsms.put(item.serviceID, new GSMEntry(item, ip));
	}

	public synchronized void serviceChanged(ServiceItem item, String ip) {
		gsms.put(item.serviceID, new GSMEntry(item, ip));
	}

	public synchronized void serviceRemoved(ServiceID id, String ip) {
		log.info("serviceRemoved - " + ip + " " + id);
		gsms.remove(id);
	}
}
