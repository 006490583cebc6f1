package com.briberia.icontrol.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;

import org.apache.log4j.Logger;

/**
 * Multi-unicast lookup: one thread per host asks the Jini lookup service of that host (unicast
 * discovery on jini://host) for the services matching a template, again every
 * {@link #POLL_PERIOD} ms, and tells the notify interface which services were added, changed or
 * removed on that host. A lookup that cannot be reached any more loses all its services.
 * <p>
 * The hosts are the lines of the locator file (a host, host:port or a jini:// URL per line; blank
 * lines and lines starting with '#' are skipped). Without a file, they are the client multi-unicast
 * list, the system property {@value #MULTIUNICAST_LIST_PROPERTY} (separated by commas, semicolons
 * or spaces).
 */
public class MTLookupLocatorExt {
	private static final Logger log = Logger.getLogger(MTLookupLocatorExt.class);

	/** system property with the hosts to use when there is no locator file */
	public static final String MULTIUNICAST_LIST_PROPERTY = "icontrol.client.multiunicastlist";

	/** time between two lookups on a host, in ms */
	public static final long POLL_PERIOD = 10000L;

	/** time allowed for the unicast discovery of a lookup service, in ms */
	private static final int DISCOVERY_TIMEOUT = 5000;

	private final ServiceTemplate template;
	private final MTNotifyInterfaceExt notifyInterface;
	private final List<HostWatcher> watchers = new ArrayList<HostWatcher>();
	/** the watchers notify one at a time */
	private final Object notifyLock = new Object();

	/**
	 * Starts watching every host.
	 * 
	 * @param template the services to look for
	 * @param notifyInterface told about every change
	 * @param locatorFile the file listing the hosts, or null to use the client multi-unicast list
	 */
	public MTLookupLocatorExt(ServiceTemplate template, MTNotifyInterfaceExt notifyInterface, URL locatorFile) {
		this.template = template;
		this.notifyInterface = notifyInterface;
		for (String host : readHosts(locatorFile)) {
			try {
				HostWatcher watcher = new HostWatcher(host);
				watchers.add(watcher);
				watcher.start();
			} catch (MalformedURLException e) {
				log.error("<init> - ignoring invalid host " + host, e);
			}
		}
		if (watchers.isEmpty()) {
			log.warn("<init> - no host to look up");
		}
	}

	/**
	 * Stops all lookups. The services found so far are not reported as removed.
	 */
	public synchronized void resetLocator() {
		for (HostWatcher watcher : watchers) {
			watcher.terminate();
		}
		watchers.clear();
	}

	private static Set<String> readHosts(URL locatorFile) {
		Set<String> hosts = new LinkedHashSet<String>();
		if (locatorFile != null) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(locatorFile.openStream()));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						line = line.trim();
						if (line.length() > 0 && line.charAt(0) != '#') {
							hosts.add(line);
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				log.error("readHosts - cannot read " + locatorFile, e);
			}
		} else {
			String list = System.getProperty(MULTIUNICAST_LIST_PROPERTY);
			if (list != null) {
				for (String host : list.split("[,; ]+")) {
					if (host.length() > 0) {
						hosts.add(host);
					}
				}
			}
		}
		return hosts;
	}

	/**
	 * Watches the lookup service of one host.
	 */
	private class HostWatcher extends Thread {
		private final LookupLocator locator;
		/** the host as given, passed to the notify interface */
		private final String ip;
		/** the services last found on this host */
		private final Map<ServiceID, ServiceItem> known = new HashMap<ServiceID, ServiceItem>();
		private volatile boolean running = true;
		private ServiceRegistrar registrar;

		HostWatcher(String host) throws MalformedURLException {
			super("MTLookupLocatorExt " + host);
			setDaemon(true);
			locator = new LookupLocator(host.startsWith("jini://") ? host : "jini://" + host);
			ip = host.startsWith("jini://") ? locator.getHost() : host;
		}

		void terminate() {
			running = false;
			interrupt();
		}

		public void run() {
			while (running) {
				poll();
				try {
					Thread.sleep(POLL_PERIOD);
				} catch (InterruptedException e) {
					// terminate() or a spurious interrupt: the loop condition decides
				}
			}
		}

		private void poll() {
			ServiceItem[] items;
			try {
				if (registrar == null) {
					registrar = locator.getRegistrar(DISCOVERY_TIMEOUT);
					log.info("poll - lookup service found on " + ip);
				}
				ServiceMatches matches = registrar.lookup(template, Integer.MAX_VALUE);
				items = matches.items;
			} catch (Exception e) {
				if (registrar != null || !known.isEmpty()) {
					log.warn("poll - lookup service on " + ip + " lost: " + e);
				} else if (log.isDebugEnabled()) {
					log.debug("poll - no lookup service on " + ip + ": " + e);
				}
				registrar = null;
				items = new ServiceItem[0];
			}
			synchronized (notifyLock) {
				if (running) {
					update(items);
				}
			}
		}

		/** compares with the services found last time and notifies the differences */
		private void update(ServiceItem[] items) {
			Map<ServiceID, ServiceItem> found = new HashMap<ServiceID, ServiceItem>();
			for (ServiceItem item : items) {
				if (item != null && item.service != null) {
					found.put(item.serviceID, item);
				}
			}
			for (Iterator<Map.Entry<ServiceID, ServiceItem>> it = known.entrySet().iterator(); it.hasNext();) {
				Map.Entry<ServiceID, ServiceItem> entry = it.next();
				if (!found.containsKey(entry.getKey())) {
					it.remove();
					notifyInterface.serviceRemoved(entry.getKey(), ip);
				}
			}
			for (ServiceItem item : found.values()) {
				ServiceItem old = known.put(item.serviceID, item);
				if (old == null) {
					notifyInterface.serviceAdded(item, ip);
				} else if (!old.service.equals(item.service) || !Arrays.equals(old.attributeSets, item.attributeSets)) {
					notifyInterface.serviceChanged(item, ip);
				}
			}
		}
	}
}
