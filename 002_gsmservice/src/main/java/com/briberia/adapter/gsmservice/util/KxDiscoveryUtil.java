package com.briberia.adapter.gsmservice.util;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.icontrol.gsm.common.GSMDiscovery;
import com.briberia.icontrol.gsm.common.GSMServer;
import com.briberia.icontrol.service.ServiceHost;
import com.briberia.icontrol.tools.MTLookupLocatorExt;
import com.briberia.icontrol.tools.MTNotifyInterfaceExt;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.federation.FederationBean;
import com.briberia.monako.data.bean.federation.FrameBean;
import com.briberia.monako.data.bean.gsm.GsmConfigurationBean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.entry.Name;

import org.apache.log4j.Logger;

/**
 * The purpose of this class is to initialize or update the MTLookupLocator and to notify any listeners when a local
 * GSM is discovered or lost.
 * 
 * The locator file used by KxDiscoveryUtil lists the unicast GSM destinations: the additional GSMs from the GSM
 * configuration, the local host address and the addresses of all frames of the federation.
 * 
 * If an external GSM should be used, please define "-Dcom.briberia.adapter.gsmservice.KxDiscoveryUtil.externalLocalGsm
 * = true" as a JVM property.
 * 
 */
public class KxDiscoveryUtil implements Observer {
	static Logger logger = Logger.getLogger(KxDiscoveryUtil.class);

	/** The unique instance of this class. This implementation is a singleton. */
	private static KxDiscoveryUtil discoveryUtil = null;
	
	/** the host address of the local GSM that will be used to filter out its auto-discovery */
	private static String hostAddress = null;

	/** The ServiceItem of the local GSM */
	private ServiceItem localGsmServiceItem = null;

	/** The MTLookupLocatorExt to use for multi-unicast */
	private MTLookupLocatorExt locator = null;
	
	/** The notification object for all GSM auto-discovery events 
	 *  and is also responsible to update both GSMDiscovery and any listeners observing the local GSM. */
	private MTNotifyInterfaceExtImpl notifyInterface = null;

	/**
	 * The Vector of all listeners watching for a local GSM to start.
	 */
	private Vector<KxDiscoveryUtilListenerInterface> listeners = new Vector<KxDiscoveryUtilListenerInterface>();

	/** Flag used to indicate if we are running within the context of a ServicePanel or not. */
	private static boolean runningAsServicePanel = false;

	/**
	 * Make the constructor private to preserve the singleton nature of this class.
	 */
	private KxDiscoveryUtil() {
		// The notify interface exists from construction, before any locator is built.
		notifyInterface = new MTNotifyInterfaceExtImpl();
	}
	
	/**
	 * Allows client to go around NativeInfo to specify the local hostname or IP address which shall be used to filter out the local GSM auto-discovery.
	 * @param hostAddress the local host address
	 */
	public void setHostAddress(String hostAddress) {
		// As an instance method, this can only run after getInstance has filled the address from
		// NativeInfo, so it overrides that value. A reinitialize already done at startup used the
		// old address.
		KxDiscoveryUtil.hostAddress = hostAddress;
	}
	
	/**
	 * This method is the only external way to access this class, and should be used by external classes to access the
	 * singleton instance object of this class.
	 * 
	 * @return the singleton KxDiscoveryUtil object
	 */
	public static KxDiscoveryUtil getInstance() {
		// The host address is resolved before construction, so a reinitialize at startup already
		// has it.
		if (discoveryUtil == null) {
			// only create an instance if needed, otherwise reuse the existing object
			if(hostAddress == null)
				hostAddress = NativeInfo.getFrameIPAddress();
			
			discoveryUtil = new KxDiscoveryUtil();
			
			/**
			 * Unless otherwise specified, KxDiscoveryUtil does not initialize its configuration during startup.
			 */
			if (Boolean.getBoolean("com.briberia.adapter.gsmservice.KxDiscoveryUtil.initializeOnStartup")) {
				discoveryUtil.reinitialize();
			}
		}

		return discoveryUtil;
	}

	/**
	 * This method is used to set the flag runningAsServicePanel to the value provided by the value parameter.
	 * 
	 * @param val
	 */
	public static void setRunningAsServicePanel(boolean val) {
		runningAsServicePanel = val;
	}

	/**
	 * Add a KxDiscoveryListener.
	 * 
	 * @param listener the KxDiscoveryListener object to be added.
	 */
	public void addKxDiscoveryUtilListener(KxDiscoveryUtilListenerInterface listener) {
		synchronized (listeners) {
			// Duplicate listeners are ignored. A listener added while a local GSM is known gets
			// localGsmAdded at once with a null IP, because the discovering IP is not kept.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
				if (localGsmServiceItem != null)
					listener.localGsmAdded(localGsmServiceItem, null); // listener specific event;
			}
		}
	}

	
	/**
	 * This method starts or restarts the KxDiscoveryUtil MTLookupLocatorExt after possibly cleaning up all discovered
	 * GSMs and setting the client multi-unicast list to the local host address.
	 */
	public synchronized void reinitialize() {
		try {
			logger.info("Reloading KxDiscoveryUtil configuration.");

			// With an external GSM there is no locator, no locator file and no database listener.
			if (Boolean.getBoolean("com.briberia.adapter.gsmservice.KxDiscoveryUtil.externalLocalGsm")) {
				// an external GSM is used, nothing to discover here
				return;
			}

			// if this instance is not specific to a service panel, cleanup all previously discovered GSMs
			if (!runningAsServicePanel) {
				cleanupAllGsms();
				// hostAddress must be non-null here, because System.setProperty throws
				// NullPointerException on a null value.
				System.setProperty("icontrol.client.multiunicastlist", hostAddress);
			}

			// watch the local database for changes to the unicast destinations
			BeanDAO federationDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN);
			BeanDAO gsmConfigDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.GSMCONFIGURATION_BEAN);
			// Any later change to the federation or GSM configuration calls update, which reruns
			// this method.
			federationDao.bindDAOListener(this);
			gsmConfigDao.bindDAOListener(this);

			Entry[] attrs = new Entry[0];
			// Matches every service implementing GSMServer, whatever its ID or attributes.
			Class[] types = new Class[] { GSMServer.class };

			ServiceTemplate st = new ServiceTemplate(null, types, attrs);
			// May be null if the file could not be written; the locator is still created with it.
			URL url = createLocatorFile();

			// stop any lookup still running from a previous initialization
			if (locator != null) {
				locator.resetLocator();
			}
			locator = new MTLookupLocatorExt(st, notifyInterface, url);
		} catch (Exception e) {
			logger.error("Error while reinitializing", e);
		}
	}

	
	/**
	 * This method is used to notify all listening objects that all GSMs are gone and no more will be discoverable
	 * until the next initialization.
	 */
	protected void cleanupAllGsms() {
		// Without a locator, nothing is removed from GSMDiscovery.
		if (locator != null) {
			
			// stop the current lookup
			locator.resetLocator();
			locator = null;
			
			// now delete them from the GSMDiscovery
			Object[] gsms = GSMDiscovery.getInstance().getGSMs().toArray();
			for (Object obj : gsms) {
				GSMDiscovery.GSMEntry entry = (GSMDiscovery.GSMEntry) obj;
				// Routed through the notify interface so that a local GSM entry also clears
				// localGsmServiceItem and fires localGsmRemoved.
				notifyInterface.serviceRemoved(entry.serviceItem.serviceID, hostAddress);
			}
		}
	}

	
	/**
	 * Stop the KxDiscoveryUtil instance
	 */
	public void stop() {
		if (!runningAsServicePanel) {
			cleanupAllGsms();
		}
		
		// Cleared after cleanup so listeners still receive the removal events.
		listeners.clear();
	}

	private URL createLocatorFile() {
		BufferedWriter out = null;
		File locationFile = null;

		try {
			// Under medit a temporary file is used and deleted when the JVM exits. Otherwise a
			// fixed relative path is rewritten on each call, since FileWriter is opened with
			// append false.
			if (Boolean.getBoolean("com.briberia.medit.isRunning") == true) {
				// create the locations file in a temp directory
				locationFile = File.createTempFile("tempLocations", ".lst");
				locationFile.deleteOnExit();
			} else {
				// create the locations.lst file in the KX GSM
				locationFile = new File("./ROOT/locations.lst");
				locationFile.getParentFile().mkdirs();
				locationFile.createNewFile();
			}
			out = new BufferedWriter(new FileWriter(locationFile, false));

			List<String> gsmList = new ArrayList<String>();

			// additional GSMs - retrieve all of them in one shot
			BeanDAO<GsmConfigurationBean> gsmConfigDao = DAOManager.getFactory().getBeanDAO(
					BeanClassEnum.GSMCONFIGURATION_BEAN);

			try {
				GsmConfigurationBean gsmConfig = gsmConfigDao.retrieve("GsmConfigurationBeanSingleton");
				List<String> additionnalGsms = gsmConfig.getAdditionalGsmToAggregate();

				if (additionnalGsms != null) {
					for (String gsm : additionnalGsms) {
						// Order is additional GSMs, then the local host, then frame IPs. A
						// duplicate keeps its first position only, e.g. a frame IP equal to
						// hostAddress is written once, before the other frames.
						if (!gsmList.contains(gsm)) {
							gsmList.add(gsm);
						}
					}
				}
			} catch (NotFoundException e) {
				// no configuration has been saved in the database, just proceed
			}

			if (!gsmList.contains(hostAddress)) {
				gsmList.add(hostAddress);
			}

			// all frames connected to the federation
			BeanDAO<FederationBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN);

			try {
				FederationBean federation = dao.retrieve("FederationBeanSingleton");
				List<FrameBean> frames = federation.getFrames();
				for (FrameBean frame : frames) {
					String ip = frame.getIpAddress();
					if (!gsmList.contains(ip)) {
						gsmList.add(ip);
					}
				}
			} catch (NotFoundException e) {
				// no federation has been saved in the database, just proceed
			}

			// write list of unicast destination
			for (String gsm : gsmList) {
				logger.info("Adding unicast discovery for GSM on "+gsm+" to " + locationFile.getCanonicalPath());
				out.write(gsm + "\n");
			}

			// Any failure above, including database errors other than NotFoundException, leads to
			// the null return below.
			return locationFile.toURL();
		} catch (Exception e) {
			// this does not stop the KxDiscoveryUtil from working!
			logger.error("createLocatorFile failed, will default to " + "multicast discovery", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					logger.error("Could not close "+locationFile, e);
				}
			}
		}
		return null;
	}

	
	/**
	 * This internal class implements the MTNotifyInterfaceExt, which is notified by the KxDiscoveryUtil MTLookupLocator
	 * in case a service is added or removed.
	 * 
	 */
	private class MTNotifyInterfaceExtImpl implements MTNotifyInterfaceExt {
		/**
		 * Handles the notification that a service has been added. The local GSM becomes the local GSM service item;
		 * any other GSM is forwarded to GSMDiscovery.
		 * 
		 * @param si the ServiceItem object
		 * @param ip the IP address where the GSM service was discovered
		 */
		public void serviceAdded(net.jini.core.lookup.ServiceItem si, String ip) {
			// check attributes of discovered server to see if this is a local GSM service
			if (isLocalKxGsm(si)) {
				setLocalGsmServiceItem(si, ip);
			} else {
				if (logger.isInfoEnabled()) {
					logger.info("Discovered remote GSM : " + si.service.toString());
				}
				GSMDiscovery.getInstance().serviceAdded(si, ip);
			}
		}

		/**
		 * Handles the notification that a service has been changed. The local GSM updates the local GSM service item;
		 * any other GSM is forwarded to GSMDiscovery.
		 * 
		 * @param si the ServiceItem object
		 * @param ip the IP address where the GSM service was changed
		 */
		public void serviceChanged(net.jini.core.lookup.ServiceItem si, 
				String ip) {
			if (isLocalKxGsm(si)) {
				setLocalGsmServiceItem(si, ip);
			} else {
				if (logger.isInfoEnabled()) {
					logger.info("Remote GSM changed : " + si.service.toString());
				}
				GSMDiscovery.getInstance().serviceChanged(si, ip);
			}
		}

		/**
		 * Handles the notification that a service has been removed (not found anymore). The local GSM clears the
		 * local GSM service item; any other GSM is removed from GSMDiscovery.
		 * 
		 * @param sid the ServiceID object
		 * @param ip the IP address of the disconnected GSM service
		 */
		public void serviceRemoved(net.jini.core.lookup.ServiceID sid, 
				String ip) {
			// The local GSM is matched by ServiceID only; the IP is not compared.
			if (localGsmServiceItem != null && localGsmServiceItem.serviceID.equals(sid)) {
				setLocalGsmServiceItem(null, ip);
			} else {
				GSMDiscovery.getInstance().serviceRemoved(sid, ip);
			}
		}

		/**
		 * 
		 * Find out whether the discovered service is the local GSM or not.
		 * 
		 * @param si the discovered ServiceItem
		 * @return true if the service runs on the local host address and is named "KxGSM"
		 */
		private boolean isLocalKxGsm(ServiceItem si) {
			Entry[] entries = si.attributeSets;
			
			boolean isLocalAddress = false;
			boolean isEmbeddedGsm = false;

			int count = 0;
			// True only when there is both a ServiceHost entry with the local address and a Name
			// entry "KxGSM", in any order. Entries of other types are ignored.
			while (count < entries.length) {
				if (entries[count] instanceof ServiceHost) {
					ServiceHost host = (ServiceHost) entries[count];
					if(host.address.getHostAddress().equals(hostAddress))
						isLocalAddress = true;
					else {
						// hostAddress may be a host name, so compare resolved addresses
						try {
							if (host.address.equals(InetAddress.getByName(hostAddress)))
								isLocalAddress = true;
						} catch (UnknownHostException e) {
							// not resolvable, so not the local address
						}
					}
				} else if(entries[count] instanceof Name) {
					Name name = (Name)entries[count];
					if(name.name.equals("KxGSM"))
						isEmbeddedGsm = true;
				}
				count++;
			}

			return isLocalAddress && isEmbeddedGsm;
		}
	}

	/**
	 * Accessor for the local GSM ServiceItem.
	 * 
	 * @return the ServiceItem of the local GSM
	 */
	public ServiceItem getLocalGsmServiceItem() {
		return localGsmServiceItem;
	}

	
	/**
	 * Sets the ServiceItem of the local GSM and notifies all associated action listeners in case the GSM has changed
	 * or appeared / disappeared. In case the GSM disappeared, all local subscribers are notified. 
	 * 
	 * @param si the new ServiceItem to set as the local GSM.
	 * @param ip the IP address of the GSM
	 */
	public void setLocalGsmServiceItem(ServiceItem si, String ip) {
		// null to item fires added, item to item fires changed, item to null fires removed, and
		// null to null does nothing. Listeners run before GSMDiscovery, and the field is assigned
		// last, so removal callbacks still see the old item.
		if (localGsmServiceItem == null) {
			if (si != null) {
				synchronized (listeners) {
					for (KxDiscoveryUtilListenerInterface listener : listeners) {
						listener.localGsmAdded(si, ip);
					}
				}
				
				GSMDiscovery.getInstance().serviceAdded(si, ip);
			}
		} else {
			if (si != null) {
				synchronized (listeners) {
					for (KxDiscoveryUtilListenerInterface listener : listeners) {
						listener.localGsmChanged(si, ip);
					}
				}
				
				GSMDiscovery.getInstance().serviceChanged(si, ip);
			} else {
				synchronized (listeners) {
					for (KxDiscoveryUtilListenerInterface listener : listeners) {
						listener.localGsmRemoved(localGsmServiceItem.serviceID, ip);
					}
				}
				
				GSMDiscovery.getInstance().serviceRemoved(localGsmServiceItem.serviceID, ip);
			}
		}
		localGsmServiceItem = si;
	}
	
	// implementation of the Observer interface
	public void update(Observable o, Object arg) {
		// Any database change rebuilds the locator file and the locator.
		reinitialize();
	}
}
