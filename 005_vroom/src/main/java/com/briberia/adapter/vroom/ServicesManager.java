/*
 * Keeps the frame's agent services running on the right cards. Node arrivals and departures
 * reported by the executive are queued and handled one at a time on a worker thread, which tracks
 * online slots, follows which slot holds the frame master and makes this node master when that
 * slot is ours. As master it builds the equipment configuration from the DAO beans and derives one
 * service per enabled frame service and per device link. It then starts, reloads or stops each
 * service by calling the executive management MBean on the slot's node over JMX. The services set
 * guards rebuilds and queued node changes, the equipConfigDao object guards the cached
 * configuration, and start() must run before any queued request is processed.
 */
package com.briberia.adapter.vroom;

import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.adapter.vroom.server.mbeans.HeadsManager;
import com.briberia.adapter.vroom.server.mbeans.RoomsManager;
import com.briberia.adapter.vroom.server.mbeans.VroomAlarmDispatcher;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanConnector;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.process.ProcessUtil;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.commons.util.queue.WorkQueue;
import com.briberia.executive.Executive;
import com.briberia.executive.ExecutiveException;
import com.briberia.executive.ExecutiveManagementMBean;
import com.briberia.executive.FrameExecutive;
import com.briberia.executive.nodedetector.MasterObserver;
import com.briberia.executive.service.Service;
import com.briberia.executive.service.ServiceDefinition;
import com.briberia.executive.service.services.IPAliasingService;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.DeviceModel;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.device.DeviceBean;
import com.briberia.monako.data.bean.equipmentlayout.DeviceModelBean;
import com.briberia.monako.data.bean.equipmentlayout.DeviceNetworkBean;
import com.briberia.monako.data.bean.equipmentlayout.EquipmentLayoutBean;
import com.briberia.monako.data.bean.equipmentlayout.LinkBean;
import com.briberia.monako.map.bundle.UriBundleUtil;
import com.briberia.monako.sam.Card;
import com.briberia.monako.sam.Frame;
import com.briberia.monako.sam.Slot;
import com.briberia.monako.sam.hat.BlockObject;
import com.briberia.monako.sam.hat.CardBlock;
import com.briberia.monako.sam.hat.DeviceBlock;
import com.briberia.monako.sam.hat.DuplicateEntryException;
import com.briberia.monako.sam.hat.PortBlock;
import com.briberia.monako.sam.hat.Registry;
import com.briberia.monako.sam.hat.SlotBlock;
import com.briberia.monako.sam.hat.spi.EquipmentPhysicalConfiguration;
import com.briberia.monako.update.manager.UpdateLockManager;
import com.briberia.store.StoreException;
import com.briberia.store.StoreFactory;
import com.briberia.store.service.StoreServer;
import com.briberia.store.service.StoreService;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Latches on to the Monako DB and retrieves info to
 * start the agents on each node.
 */
public class ServicesManager implements Runnable, MasterObserver, ServicesManagerMBean, Serviceable, Observer {
	
    /**
     * Start parameters of device service definitions are matched against this keyword joined with
     * "=agent." and a device data group id.
     */
    private static final String SUPPORTED_URI_KEYWORD = "supportedUri";
    /**
     * System property read as an integer in the constructor. setMaster waits out its value in
     * milliseconds before processing the configuration; a missing or non-numeric value leaves the
     * delay at 0.
     */
    private static final String DELAY_FRAME_SERVICES_MS_KEY = "com.briberia.adapter.vroom.frameservicesdelayms";
    /**
     * How long, in milliseconds, removeNodePrivate keeps polling for a different master before it
     * treats the removal of the master slot as an IP outage and ignores it.
     */
    private static final long IP_LOST_TIMEOUT = 30000;
	/**
	 * Links whose port URI ends with this suffix are assigned to the master slot instead of the
	 * slot of a card.
	 */
	private static final String FRAME_NETWORK_PORT_SUFFIX = "port:frameNetworkPort";
    private final Log log = LogFactory.getLog(ServicesManager.class);
    private Executive executive;
    /**
     * Services keyed by definition name followed by device URI, which is empty for frame services.
     * It is rebuilt together with services on each configuration pass, and resyncServices uses it
     * to match old and new instances.
     */
    private final Map<String, Service> serviceRegistry = new Hashtable<String, Service>();
    /**
     * Current service instances. The set is also the monitor that keeps queued node requests and
     * configuration rebuilds from interleaving.
     */
    private final Set<Service> services = new TreeSet<Service>();
    /**
     * Created eagerly when the class loads, so the constructor's DAO binding, observer
     * registration and delayed configuration thread run once, at first use of the class.
     */
    private static ServicesManager fInstance = new ServicesManager();
    private BeanDAO<EquipmentLayoutBean> equipConfigDao;
    private BeanDAO<DeviceNetworkBean> deviceNetworkDao;
    private DeviceNetworkBean deviceNetworkBean;	
	/**
	 * Logical slot ids reported as added and not yet removed. A slot counts as online only when it
	 * is listed here and the executive also knows its address.
	 */
	private final List<Integer> slots = new ArrayList<Integer>();
    /**
     * Changes from false to true at most once: setMaster treats a later change back to false as
     * illegal and reboots the node.
     */
    private boolean master;
    private List<ServiceDefinition> frameServices;
    /**
     * updatePhysicalActive marks a configuration pass in progress, and updatePhysicalRequired
     * records that another call arrived meanwhile. Both are read and written only while holding
     * lock.
     */
    private boolean updatePhysicalActive = false;
    private boolean updatePhysicalRequired = false;
    /**
     * Monitor for the two flags above, kept separate so that flag checks never wait on the
     * services lock, which is held for a whole pass.
     */
    private final Integer lock = new Integer(0);
    /**
     * Logical slot of the frame master as last resolved; 0 means no master is known yet.
     */
    int masterSlot = 0;
    /**
     * Carries INSERT and REMOVE requests from addNode and removeNode to the worker thread started
     * in start().
     */
    private final WorkQueue queue = new WorkQueue();
    private boolean running;
    private long delayFrameServicesMs = 0;
    /**
     * Set once the master slot has been reported added. After that, a new add of that slot from
     * another node restarts the database.
     */
    private boolean masterNotificationReceived = false;
    /**
     * Every slot of every frame, in frame order, flattened by processUpdateEquipment.
     */
    private Slot[] samSlots;
    /**
     * Hard slot ids of cards that carry a link to a legacy router; addDeviceAgentServices clears
     * and refills it on each pass.
     */
    private final List<Integer> slotsWithConnectedRouter = new ArrayList<Integer>();
	private EquipmentPhysicalConfiguration config;
	/**
	 * Last-modified time of the equipment bean that config was built from. It is -1 before any
	 * build, so the first updateConfig always builds.
	 */
	private long configLastModifiedTime = -1;
	/**
	 * Devices that readConfig added to the cached config. updateConfig removes them again when the
	 * bean is unchanged, so they can be re-added without a duplicate entry.
	 */
	private List<DeviceBlock> configLastDevices = new Vector<DeviceBlock>();
	/**
	 * Persistent management connector, used instead of per-call JMX connections when running as a
	 * single node; it is created only in that mode.
	 */
	private MBeanConnector<ExecutiveManagementMBean> singleNodeManagementConnector;
	
    private ServicesManager() {
        try {
        	// Integer.getInteger returns null when the property is absent or not a valid integer;
        	// the delay then stays at 0.
        	Integer delay = Integer.getInteger(DELAY_FRAME_SERVICES_MS_KEY);
        	if (delay != null) {
        		delayFrameServicesMs = delay.intValue();
        	} else {
        		log.warn("system property " + DELAY_FRAME_SERVICES_MS_KEY + " has invalid value or is undefined. Using 0");
        	}
            log.debug("before getBeanDAO"); 
            
            equipConfigDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.EQUIPMENT);
            log.debug("before bindDAOListener"); 
            // Registers this object as the DAO listener. update() then discards the cached
            // configuration, so the next getConfig rebuilds it.
            equipConfigDao.bindDAOListener(this);
            
            log.debug("before registerMasterObserver"); 
            // From here on, node additions and removals reach addNode and removeNode. These only
            // enqueue work until start() launches the worker.
            FrameExecutive.getInstance().registerMasterObserver(this);
            
            // getOurSlot and getOurLocalAddress wrap executive failures in RuntimeException, which
            // the catch at the end of the constructor absorbs along with everything else.
            log.info("Running on logical slot: " + getOurSlot());
            log.info("Running on local IP: " + getOurLocalAddress().getHostAddress());
            
            if (NativeInfo.isSingleNode()) {
            	// A null address makes the URL target localhost, because in single-node mode the
            	// executive runs on this same node.
            	String urlS = buildExecutiveJmxUrl(null);
                JMXServiceURL url = new JMXServiceURL(urlS);
                singleNodeManagementConnector = new MBeanConnector<ExecutiveManagementMBean>(url, 
                		ExecutiveManagementMBean.MBEAN_NAME, ExecutiveManagementMBean.class);
                singleNodeManagementConnector.start();
            }

            // Fallback: if nothing has built the configuration after 60 seconds, build it once
            // here. It takes the same lock that getConfig and update use.
            Thread t = new Thread() {
            	@Override
            	public void run() {
            		try {
            			Thread.sleep(60000);
            		} catch (InterruptedException e) {
            		}
                	synchronized (equipConfigDao) {
                		if (config == null) {
                			updateConfig();
                		}
            		}
            	}
            };
            t.start();
            
        } catch (Exception e) {
        	log.warn("system property " + DELAY_FRAME_SERVICES_MS_KEY + " has invalid value or is undefined. Using 0");
        	delayFrameServicesMs = 0;
        }
     }

    public static synchronized ServicesManager getInstance() {
        return fInstance;
    }

    /**
     * Fetches the frame service definitions that addFrameServices later iterates, so this must run
     * before the node becomes master. It then registers the MBean and starts the worker thread
     * that drains the request queue.
     */
    public void start(String [] args) throws ServiceException {
        try {
        	executive=FrameExecutive.getInstance();
            frameServices = executive.getFrameServices();
            MBeanUtils.registerMBean(this, MBEAN_NAME, ServicesManagerMBean.class);
            Thread t = new Thread(this);
            t.setName("services manager worker thread");
            // running is set before the thread starts, so run() does not see false and exit at
            // once.
            setRunning(true);
            t.start();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public void reload(String [] args) {
    }

    /**
     * Unregisters the MBean and then stops every service in the current set; an unregister failure
     * is only logged.
     */
    public void stop() {
        try {
            MBeanUtils.unregisterMBean(ServicesManagerMBean.MBEAN_NAME);
        } catch (Exception e) {
            log.warn("Could not unregister MBean : " + MBEAN_NAME, e);
        }
        stopServices();
    }

	/**
	 * Replaces the executive used for slot addresses and service definitions, and registers for
	 * master notifications on it.
	 */
	public void setExecutive(Executive executive) {
        this.executive=executive;
        executive.registerMasterObserver(this);
    }


	/**
	 * Called when a node comes up. The work is queued, so all node changes run in arrival order on
	 * the worker thread, under the services lock that processRequest takes.
	 */
	public synchronized void addNode(InetAddress node, int logicalSlotId) {
		Request request = new Request(RequestTypeEnum.INSERT, node, logicalSlotId);
		queue.addWork(request);
	}
	
	/**
	 * Handles a queued node addition. It marks the slot online, starts the services already
	 * assigned to it, resolves the master slot again, restarts the database when the master moved
	 * or reappeared, and takes the master role when the master slot is ours.
	 */
	private void addNodePrivate(InetAddress node, int logicalSlotId) {
		final boolean DEBUG = log.isDebugEnabled();
		if (DEBUG) {
			log.debug("addNode called slot: " + logicalSlotId);
		}
		// The slot must be listed before startServices runs, because startService skips slots that
		// isSlotOnline rejects. A repeated add lists the slot a second time.
		slots.add(logicalSlotId);
		if (DEBUG) {
			log.debug("addNode starting services slot: " + logicalSlotId);
		}
		startServices(logicalSlotId);
		if (DEBUG){
			log.debug("addNode services started slot: " + logicalSlotId);
		}
		if (isMaster()) {
			if (DEBUG) {
				log.debug("addNode to heads manager slot: " + logicalSlotId);
			}
			HeadsManager.getInstance().nodeAdded(logicalSlotId);
		}
		
		// Example: masterSlot is 12, and updateMasterSlot now returns 14 while adding the node on
		// slot 3. Old is 12 and new is 14, so the database is restarted.
		int oldMasterSlot = getMasterSlot();
		setMasterSlot(updateMasterSlot());
		
		if (logicalSlotId != getOurSlot() && oldMasterSlot != getMasterSlot()) {
			log.warn("db will be restarted since master has changed location. Old master slot: " + oldMasterSlot + " New master stot: " + getMasterSlot());
			notifyDB();
		} else if (logicalSlotId != getOurSlot() && logicalSlotId == getMasterSlot() && masterNotificationReceived) {
			log.warn("db will be restarted since master has reappeard. Master stot: " + getMasterSlot());
			notifyDB();
		}
		// remember that the master has been seen, so that its reappearance restarts the db
		if (logicalSlotId == getMasterSlot()) {
			masterNotificationReceived = true;
		}
		
		// With no known master (0) the master flag is left untouched. Otherwise it follows whether
		// the master slot is ours, and setMaster(false) while already master reboots the node.
		if (masterSlot != 0) {
			if (DEBUG) {
				log.debug("addNode slot " + logicalSlotId +  " , setting master to : " + (masterSlot == getOurSlot()));
			}
			setMaster(masterSlot == getOurSlot());
		}
		
		if (isMaster()) {
			if (DEBUG) {
				log.debug("addNode to heads manager slot: " + logicalSlotId);
			}
			// join replication
        	String remoteNodeAddress = node.getHostAddress();
			try {
				// Adds the new node to store replication by its address. A failure is logged and
				// the addition goes on.
				StoreServer.getInstance().join(remoteNodeAddress);
			} catch (StoreException e) {
				log.error("could not add new node to DB replication. StoreServer.join(" + remoteNodeAddress + ") failed. ", e);
			}        	
			
			HeadsManager.getInstance().nodeAdded(logicalSlotId);
		}
	}

	/**
	 * Only logs the hard slot id; nothing is queued.
	 */
	public void cardAdded(int hardSlotId) {
		log.warn("card added, hardSlotId : " + hardSlotId);
	}
	
	/**
	 * Restarts the database through an asynchronous shell wrapper, so the caller does not wait.
	 * This is skipped on development and single-node systems.
	 */
	private void notifyDB() {
		if (NativeInfo.isDevelopmentSystem() || NativeInfo.isSingleNode()) {
			return;
		}
		
	    // restart postgresql asynchronously
	    ProcessUtil.loadProcess("/usr/local/k3/bin/async_shell.bash /bin/bash /etc/init.d/postgresql restart ServicesManager /var/log/postgres/postgres-init.log", "postgresql restart");
	}
	
	/**
	 * Queues a removal in the same way addNode queues an addition. cardRemoved calls this with a
	 * null address.
	 */
	public synchronized void removeNode(InetAddress node, int logicalSlotId) {
		Request request = new Request(RequestTypeEnum.REMOVE, node, logicalSlotId);
		queue.addWork(request);
	}
	
    /**
     * Handles a queued removal. It filters out removals that should not count and waits out a
     * possible IP outage of the master. It then marks the slot's services stopped, drops the node
     * from replication and heads, resets JMX and store connections when the master slot left, and
     * resolves the master again.
     */
    private void removeNodePrivate(InetAddress node, int logicalSlotId) {
    	log.debug("removeNode slot: " + logicalSlotId + " ip: " + (node == null ? "null" : node.getHostAddress()));
    	
		if(logicalSlotId == getOurSlot()){
			//can't be ourselves!
			return;
		}
		
		// isSameFrame throws when either slot is missing from the configuration. The error is
		// logged and the removal is processed anyway.
		try {
			// a removal without address for a slot of another frame
			// that is still online is ignored
			if (node == null && 
					!isSameFrame(getOurSlot(), logicalSlotId) &&
					isSlotOnline(logicalSlotId)) {
				return;
			}
		} catch (Exception e1) {
			log.error("unknow logicalSlotId " + logicalSlotId);
		}
		
		int newMaster = updateMasterSlot();		
		// Example: slot 12 is both the current master and what the master query returns. Polling
		// every 500 ms for up to 30000 ms gives about 60 tries for another slot to take over; if
		// none does, the removal is dropped.
		if (logicalSlotId == newMaster && logicalSlotId == masterSlot) {
			// the master is still reported: wait up to IP_LOST_TIMEOUT
			// for another master to be reported before accepting the removal
			long expiration = System.currentTimeMillis() + IP_LOST_TIMEOUT;
			while (logicalSlotId == newMaster && System.currentTimeMillis() < expiration) {
				newMaster = updateMasterSlot();
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {}
			}
			
			if (logicalSlotId == newMaster) {
				log.warn("possible IP outage to master.");
				return;
			}
		}
		
        // A removal with an address for a slot that was never added is ignored. A null-address
        // removal goes on even for an unlisted slot.
        if (node != null && !slots.contains(logicalSlotId)) {
            log.warn("removeNode slot: " + logicalSlotId +  " ignored. Node was not added");
            return;
        }
    	        
        slots.remove(Integer.valueOf(logicalSlotId));
        
        // Only the recorded state is cleared; nothing is sent to the departed node. When the node
        // is added again, startServices finds these services stopped and starts them.
        for (Service service : services) {
            if (service.getLogicalSlotId() == logicalSlotId) {
            	service.setState(0);
            }
        }

        log.debug("removeNode isMaster: " + isMaster());
        
		if (isMaster()) {
        	// With no address, the store is told to leave the name built from "kxslot" and the
        	// hard slot id. Example: logical slot 5 mapping to hard slot 7 gives kxslot7.
        	String remoteNodeAddress = null;
        	if (node != null) {
        		remoteNodeAddress = node.getHostAddress();
        		StoreServer.getInstance().leave(remoteNodeAddress);
        	} else {
        		StoreServer.getInstance().leave("kxslot" + mapLogicalSlotToHard(logicalSlotId));	
        	}

			HeadsManager.getInstance().nodeRemoved(logicalSlotId);
		}
        
        // When the master slot itself left, these are reset: the local head JVM's JMX connections,
        // both JMX URLs named by system properties, and the store. The store reset runs on its own
        // thread so the worker moves on.
        if (logicalSlotId == getMasterSlot()) {         	
        	resetClientSideJmxConnection();

        	String urls = System.getProperty("com.briberia.adapters.vroom.jmxurl", "service:jmx:rmi:///jndi/rmi://localhost:8086/jmxrmi");
        	log.debug("resetting jmx connection on " + urls);
        	JmxConnectionManager.getInstance().resetConnection(urls);
        	
        	urls = System.getProperty("com.briberia.adapters.vroom.jmxhead0url");
        	if (StringUtils.isNotBlank(urls)) {
        		log.debug("resetting jmx connection on " + urls);
        		JmxConnectionManager.getInstance().resetConnection(urls);
        	}
        	
        	log.debug("reset done");

        	log.debug("starting async store reset");
        	new StoreReset().start();
        }
        
        // newMaster was resolved before the removal was applied. Example: master 12 is removed and
        // the query meanwhile returned 14; the database is restarted and masterSlot becomes 14.
        int oldMasterSlot = getMasterSlot();
        setMasterSlot(newMaster);

		if (logicalSlotId != getOurSlot() && oldMasterSlot != getMasterSlot()) {
			log.warn("db will be restarted since master has changed location. Old master slot: " + oldMasterSlot + " New master stot: " + getMasterSlot());
			notifyDB();
		}
		
        log.debug("removeNode getMasterSlot: " + getMasterSlot());
        // Only a promotion happens here; unlike addNodePrivate, this path never calls
        // setMaster(false).
        if (getMasterSlot() != 0) {
        	if (getMasterSlot() == getOurSlot()) {
        		log.debug("removeNode setMaster(true)");
        		setMaster(true);
        	}
        }
	}
    
    /**
     * Asks the head JVM on this host to drop and rebuild its JMX connections. It reaches the
     * HeadProxy MBean with index 0 and a timeout argument of 5000, and calls test() first so the
     * proxy is created. Any failure is only logged.
     */
    private void resetClientSideJmxConnection() { 
    	// reset the JMX connections of the local head0
    	try {
    		log.debug("getting Head proxy for head JVM");
    		JMXServiceURL url = new JMXServiceURL(buildHeadJmxUrl("localhost"));
        	HeadProxyMBean vroomProxy = JmxConnectionManager.getInstance().getMBeanProxy(
        			url, 
        			HeadProxyMBean.MBEAN_NAME + 0,
        			HeadProxyMBean.class,
        			5000,
        			null
        		);            	
        	// trigger a call so that it gets instantiated
        	vroomProxy.test();
        	log.debug("resetting jxm connections of head0");
        	vroomProxy.resetJmxConnection();
        	
        	log.debug("reset done");
    	} catch (Exception e) {
    		log.warn("cannot remotly reset jmx connection of head0");
    	}
    }
    
    /**
     * Reinitializes the store factory and fetches a fresh store instance on a separate thread, so
     * removeNodePrivate does not wait for it.
     */
    public class StoreReset extends Thread {
    	
    	@Override
        public void run() {
        	StoreFactory.reinitialize();
        	StoreFactory.getStoreInstance();
        }    	
    }

	/**
	 * Converts the hard slot to its logical id and queues a removal with a null address, which
	 * removeNodePrivate handles in its own way.
	 */
	public void cardRemoved(int hardSlotId) {
		int logicalSlotId = mapHardSlotToLogical(hardSlotId);
		log.warn("card removed, logicalSlotId : " + logicalSlotId + " , hardSlotId : " + hardSlotId);		
		removeNode(null, logicalSlotId);
	}

    private void setMasterSlot(int slot) {
		masterSlot = slot;
	}

	public int getMasterSlot() {
		return masterSlot;
	}
	
	/**
	 * Resolves the master's logical slot. Development systems read a system property, single-node
	 * systems use hard slot 10, and other systems parse the MasterSlot property from a card
	 * utility's output. A result of 0 keeps the current masterSlot. Any exception yields 0, or on
	 * a single node hard slot 10 mapped to logical.
	 */
	private int updateMasterSlot() {
            try {
            	String slotS;
            	if (NativeInfo.isDevelopmentSystem()) {
            		slotS = System.getProperty("com.briberia.executive.MasterSlot", "12");
            	} else {
            		if (NativeInfo.isSingleNode()) {
            			// single node: the vroom slot is always the master
            			slotS = "10";
            		} else {
	            		// waitFor makes the output be read only after the utility exits. A nonzero
	            		// exit code switches to the system property, which defaults to 0.
	            		Process process = Runtime.getRuntime().exec("/bin/kxoutil -c");
	            		process.waitFor();
		            	int err = process.exitValue();
		        		if (err != 0) {
		        			log.fatal("/bin/kxoutil -c returned an error: " + err + ". In simulation mode, this is normal");
		        			slotS = System.getProperty("com.briberia.executive.MasterSlot", "0");
		        		} else {
			            	Properties props = new Properties(); 
			            	props.load(process.getInputStream());
			            	slotS = props.getProperty("com.briberia.executive.MasterSlot", "0");
			            	if (slotS.equals("0")) {
			            		log.warn("/bin/kxoutil -c return no master. Ignoring");
			            	}	            
		        		}
            		}
	            	log.info("/bin/kxoutil -c return " + slotS);
            	}
            
            	int slot = Integer.parseInt(slotS);

            	// masterSlotFixed=true, in any letter case, forces hard slot 12 whatever was read.
            	String useFixedMasterSlotS = System.getProperty("com.briberia.executive.masterSlotFixed", "false");
				if (useFixedMasterSlotS.toLowerCase().equals("true")) {
					slot = 12;
				}
			
				if (slot == 0) {
					// no card reports a master
            		log.warn("Ignoring unavailable master");
            		log.debug("updateMasterSlot return " + masterSlot);
            		return masterSlot;
				}

				// The resolved hard slot is stored back in the system property. A later utility
				// failure, or a development system, then reads this last known master.
				System.setProperty("com.briberia.executive.MasterSlot", ""+slot);
            
            	int logicalId;
            	// Frame model "4" uses hard slot numbers as logical ids; other models map through
            	// UriBundleUtil. Example: hard slot 12 on model 4 returns 12.
            	if (NativeInfo.getFrameModelId().equals("4")) {
            		logicalId = slot;
            	} else {
            		logicalId = UriBundleUtil.getInstance().getLogicalSlotId(slot);
            	}
            
            	log.debug("updateMasterSlot return " + logicalId);
            	return logicalId;
            } catch (Exception e) {
            	if (NativeInfo.isSingleNode()) {
            		int slot = 10;
            		System.setProperty("com.briberia.executive.MasterSlot", "" + slot);
                    int logicalId;
                    if (NativeInfo.getFrameModelId().equals("4")) {
                    	logicalId = slot;
                    } else {
                    	logicalId = UriBundleUtil.getInstance().getLogicalSlotId(slot);
                    }
            		log.warn("updateMasterSlot using default master: return " + logicalId);
            		return logicalId;
            	}
            	log.warn("/bin/kxoutil -c return no master", e);
        		return 0;
        	}
    }

	/**
	 * Applies a master-state change. Keeping the same state does nothing, and going from master to
	 * non-master syncs disks and runs init 6 to reboot. Becoming master claims the machine IP,
	 * releases the update lock, restarts the database if it is not master, starts the store and
	 * processes the configuration.
	 */
	private void setMaster(boolean master) {
		log.info("ServicesManager: setMaster. old state: " + this.master + " new state: " + master);
        if (master == this.master) {
        	// nothing to do
        } else if (this.master && !master) {
    		log.fatal("ILLEGAL TRANSITION. CANNOT setMaster(false) while isMaster is true.");
            ProcessUtil.loadProcess("/bin/sync", "/bin/sync");
            ProcessUtil.loadProcess("/sbin/init 6", "kod");
		} else {        
        // The flag is set first, so isMaster() is true from here on, even if the IP alias step
        // below returns early.
        this.master = master;
        if (isMaster()) {
        	if (log.isDebugEnabled()) log.debug("SetMaster true");
            
            String localAddress = System.getProperty("com.briberia.executive.localaddress", "");
    		String machineAddress = System.getProperty("com.briberia.executive.machine.inetaddress", "");
    		// An alias is started only when the configured local address differs from the machine
    		// address. If starting fails, the alias is stopped and started once more before giving
    		// up.
    		if (!localAddress.equals(machineAddress)) {
    			try {
    				IPAliasingService.getInstance().start(new String[]{});
    			} catch (ServiceException e1) {
    				IPAliasingService.getInstance().stop();
    				try {
    					IPAliasingService.getInstance().start(new String[]{});
    				} catch (ServiceException e) {
    					log.fatal("cannot become Frame master. Someone else is already using our Machine IP address : " + executive.getMachineAddress(), e);
                       return; // bailing out if we can't get hold of master machine ip address
    				}
    			}
    		}
    		
    		UpdateLockManager.getUpdateLockManager().releaseUpdateLock(
            "ServicesManager - Becomes master.");
            
            // When the local database is not already master, notifyDB restarts it.
            if (!isDBMaster()) {
            	notifyDB();
            }
    		
    		try {
				if (log.isDebugEnabled()) log.debug("ServicesManager Starting StoreService");	
				StoreService.GetInstance().start(new String[]{});	
				if (log.isDebugEnabled()) log.debug("ServicesManager Started StoreService");	
			} catch (ServiceException e) {
				log.fatal("cannot start StoreService", e);
			}
        	
            // Sleeps until the whole configured delay has passed; an interrupt just re-enters the
            // loop with the time left. Example: a 5000 ms delay interrupted after 2000 ms sleeps
            // about 3000 ms more.
            if (delayFrameServicesMs > 0) {
            	long expiration = System.currentTimeMillis() + delayFrameServicesMs;
            	while(System.currentTimeMillis() < expiration) {
            		try {
						Thread.sleep(expiration - System.currentTimeMillis());
					} catch (InterruptedException e) {
					}
            	}
            }
            // From here on, each store update triggers a configuration pass; the non-master branch
            // clears this observer.
            StoreFactory.getStoreInstance().setLastObserver(new Observer() { 
            	public void update(Observable o, Object arg) {
            		processUpdatedEquipmentPhysicalConfiguration();
            	}
            });

            // The first pass runs at once on the caller's thread.
            processUpdatedEquipmentPhysicalConfiguration();
            
        } else {
        	if (log.isDebugEnabled()) log.debug("SetMaster false");
        	StoreFactory.getStoreInstance().setLastObserver(null);
        	HeadsManager.getInstance().dispatchResetJmxConnection();
        	IPAliasingService.getInstance().stop();
        		
        	log.debug("stopping services now");
	        stopServices();
	        log.debug("stopping services done");
	            
	        log.debug("stopping Store service now");
	        StoreService.GetInstance().stop();
            log.debug("stopping Store service done");
        }
		}
	}

    /**
     * Development and single-node systems count as database master. Otherwise the database init
     * script decides, with exit status 1 meaning master.
     */
    private boolean isDBMaster() {
        if (NativeInfo.isDevelopmentSystem() || NativeInfo.isSingleNode()) {
            return true;
        }
        int err = ProcessUtil.loadProcess("/bin/bash /etc/init.d/postgresql getIsMaster ServicesManager", "postgresql getIsMaster");
        log.debug("isDBMaster returns " +  (err == 1));
        return err == 1;
    }

    public boolean isMaster() {
        return master;
    }
    
    /**
     * Runs one configuration pass at a time. A call that arrives while a pass runs only sets
     * updatePhysicalRequired and returns, and the running pass then repeats once. Example: three
     * calls during a pass cause exactly one extra pass, not three.
     */
    public void processUpdatedEquipmentPhysicalConfiguration() {
        log.debug("processUpdatedEquipmentPhysicalConfiguration invoked");
        synchronized (lock) {
            if (updatePhysicalActive) {
                updatePhysicalRequired = true;
                log.debug("updatePhysicalRequired set to true. returning now");
                log.debug("processUpdatedEquipmentPhysicalConfiguration return case 1");
                return;
            }
            updatePhysicalActive = true;
            log.debug("updatePhysicalActive set to true");
        }
        try {
        	// Holding services stops queued node requests from touching the service set
        	// mid-rebuild. Failures are logged, so the flags below are always reset.
        	synchronized (services) {
        		processUpdateEquipment();
        	}
        } catch (Exception e) {
        	log.error("processUpdateEquipment() failed", e);
        }
        boolean redo = false;
        log.debug("redo set to false");
        synchronized (lock) {
            updatePhysicalActive = false;
            log.debug("updatePhysicalActive set to false");
            if (updatePhysicalRequired) {
            	redo = true;
            	log.debug("redo set to true");
    			updatePhysicalRequired = false;
    			log.debug("updatePhysicalRequired set to false");
            }
        }
        // The repeat recurses, so each rerun adds a stack frame.
        if (redo) {
            processUpdatedEquipmentPhysicalConfiguration();
        }
        log.debug("processUpdatedEquipmentPhysicalConfiguration return case 2");
    }

    /**
     * Finds the frame holding each logical slot by scanning all slots, then compares frame ids. It
     * throws when either slot is in no frame, and it reads the cached config field without
     * rebuilding it.
     */
    private boolean isSameFrame(int logicalSlotId1, int logicalSlotId2) throws Exception {
    	List<Frame> frames = config.getEquipment().getCluster().getFrames();
    	Frame frame1 = null;
        Frame frame2 = null;
    	for (Frame frame : frames) {
    		Slot [] slots = frame.getSlotArray();
    		for (Slot slot : slots) {
    			if (slot.getLogicalId().intValue() == logicalSlotId1) {
    				frame1 = frame;
    			}
    			if (slot.getLogicalId().intValue() == logicalSlotId2) {
    				frame2 = frame;
    			}
    		}
    	}
    	if (frame1 == null || frame2 == null) {
    		throw new Exception ("unknown logicalSlotId");
    	}
    	return frame1.getId().equals(frame2.getId());
    }
    
    /**
     * Rebuilds the service set from scratch on the master. It snapshots the old instances, clears
     * both collections, reads the configuration again and recreates frame and device agent
     * services. It then carries running state over or stops obsolete services, starts every
     * service and tells the rooms manager to reload.
     */
    private void processUpdateEquipment() {
        if (!isMaster()) {
            return;
        }
        //copy our current service list
        Service [] previousServices = services.toArray(new Service[0]);

        services.clear();
		serviceRegistry.clear();
		log.debug("clearing services list");      
        
		// This local variable hides the field. It stays null when reading fails, and then only
		// frame services are created.
		EquipmentPhysicalConfiguration config = null;
		try {
		config = readConfig();
		List<Frame> frames = config.getEquipment().getCluster().getFrames();
		// Example: frames with 2 and 3 slots give a 5-entry samSlots, indexes 0-1 for the first
		// frame and 2-4 for the second.
		int maxSlots = 0;
		for (Frame f : frames) {
			maxSlots += f.getSlotArray().length;
		}
		samSlots = new Slot[maxSlots];
		int slotIndex = 0;
		for (Frame frame : frames) {
		    Slot [] slots = frame.getSlotArray();
		    for (Slot slot : slots) {
		        samSlots[slotIndex] = slot;
				
		        slotIndex++;
		    }
		}
		} catch (Exception e) {
			// continue without equipment configuration
    	}
		
		addFrameServices();
		if (config != null) {
			addDeviceAgentServices(config);
		}
		resyncServices(previousServices);
		startServices();
		
		 // notify room manager
		RoomsManager.getInstance().reloadRoomList();
	}

    /**
     * Sets each new service's state to match what is actually running. With no previous instances,
     * a service on an offline slot is marked stopped; otherwise its slot's executive is asked for
     * its status. With previous instances, an old one whose key and slot still match passes its
     * state to the new instance, refreshed from its executive when it has an address. Every other
     * old instance is stopped.
     */
    private void resyncServices(Service[] previousServices) {
        if ((previousServices == null) || (previousServices.length == 0)) {
            // Single-node systems skip the status queries when there is no previous list, so new
            // services keep their initial state.
            if (NativeInfo.isSingleNode()) {
            	return;
            }
            for (Service service : services) {
                if (!isSlotOnline(service.getLogicalSlotId())) {
                    service.setState(0);
                } else {
                    JMXConnector jmxc = null;
                    try {
                    	ExecutiveManagementMBean exec;
                    	
                    	if (NativeInfo.isSingleNode() && singleNodeManagementConnector != null) {
                    		exec = singleNodeManagementConnector.getMBean();
                    	} else {
	                        String urlS = buildExecutiveJmxUrl(service.getInetAddress().getHostAddress());
	                        JMXServiceURL url = new JMXServiceURL(urlS); 
	                        jmxc = JMXConnectorFactory.connect(url, null); 
	                        MBeanServerConnection executiveMbsc = jmxc.getMBeanServerConnection();
	                		exec = (ExecutiveManagementMBean) MBeanUtils.getMBeanProxy(executiveMbsc, 
	        						ExecutiveManagementMBean.MBEAN_NAME,
	        						ExecutiveManagementMBean.class);
                    	}
                		// Any failure to reach the executive counts as not running, so
                		// startServices will start the service rather than reload it.
                		boolean running = exec.isRunning(service.getName(), service.getDeviceUri(), service.getDeviceUid());
                		service.setState(running ? 1 : 0);
                	} catch (Exception e) {
                    	log.warn("cannot get status of service. will restart " + service.getName());
                    	service.setState(0);
                    } finally {
                    	if (jmxc != null) try {
                    		jmxc.close();
                    	} catch (IOException e) {}
                	}                
                }
            }   
        } else {
            for (Service oldService : previousServices) {
            	// Old and new instances match on the same name+URI key that addService uses, and
            	// must be on the same logical slot. A service that moved to another slot is
            	// stopped at its old location and started fresh at the new one.
            	Service newServiceInstance = serviceRegistry.get(oldService.getName() + oldService.getDeviceUri());
                if (newServiceInstance != null && oldService.getLogicalSlotId().equals(newServiceInstance.getLogicalSlotId())) {
                    if (oldService.getInetAddress() != null) {
                        JMXConnector jmxc = null;
                        try {
                        	ExecutiveManagementMBean exec;
                        	
                        	if (NativeInfo.isSingleNode() && singleNodeManagementConnector != null) {
                        		exec =  singleNodeManagementConnector.getMBean();
                        	} else {
	                            String urlS = buildExecutiveJmxUrl(oldService.getInetAddress().getHostAddress());
	                            JMXServiceURL url = new JMXServiceURL(urlS); 
	                            jmxc = JMXConnectorFactory.connect(url, null); 
	                            MBeanServerConnection executiveMbsc = jmxc.getMBeanServerConnection();
	                    		exec = (ExecutiveManagementMBean) MBeanUtils.getMBeanProxy(executiveMbsc, 
	    								ExecutiveManagementMBean.MBEAN_NAME,
	    								ExecutiveManagementMBean.class);
                        	}
                    		boolean running = exec.isRunning(oldService.getName(), oldService.getDeviceUri(), oldService.getDeviceUid());
                    		oldService.setState(running ? 1 : 0);                 		
                    	} catch (Exception e) {
	                    	log.warn("cannot get status of service. will restart " + oldService.getName());
	                    	oldService.setState(0);
	                    } finally {
	                        if (jmxc != null) try {
	                        	jmxc.close();
	                        } catch (IOException e) {}
                    	}
                    }
                    newServiceInstance.setState(oldService.getState());
                } else {
                    stopService(oldService);
                }
            }
        }
    }

	/**
	 * Returns the registry keys, each a service name followed by its device URI.
	 */
	public String[] getServices() {
        return serviceRegistry.keySet().toArray( new String[0]);
    }
    
    /**
     * Refreshes the cached configuration and adds one device block per device bean, recording each
     * in configLastDevices. It then attaches the device network bean. DAO failures are logged and
     * the config is returned as far as it got; a missing bean only means no device agents.
     */
    private EquipmentPhysicalConfiguration readConfig(){
    	EquipmentPhysicalConfiguration config = null;
        try {
        	updateConfig();
			config = getConfig();
			BeanDAO<DeviceBean> deviceDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.DEVICE);        
        	List<DeviceBean> devices = deviceDao.getAllBeans();
            
        	for (DeviceBean deviceBean : devices) {
        	    if (log.isDebugEnabled()) {
        	    	log.debug("Loading device with uuid '" + deviceBean.getUUID() + "'");
        	    }
        	    DeviceModelBean deviceModelBean = deviceBean.getDeviceModel();
        	    
        	    // A device with no model is skipped. A non-numeric version makes Short.parseShort
        	    // throw out of this method, past the handlers below.
        	    if (deviceModelBean == null) {
        	        log.fatal("Device '" + deviceBean.getUUID() + "' has no DeviceModelBean");
        	        continue;
        	    }
        	    
        	    String id = deviceModelBean.getId();
        	    short majorVersion = Short.parseShort(deviceModelBean.getMajorVersion());
        	    short minorVersion = Short.parseShort(deviceModelBean.getMinorVersion());
        	    
        	    DeviceModel deviceModel = DeviceModel.newModel(id, majorVersion, minorVersion);
        	    
        	    try {
					DeviceBlock device = config.createDevice(
							deviceBean.getFriendlyName(), 
							deviceModel, 
							deviceBean.getUUID());
					configLastDevices.add(device);
        	    } catch (DuplicateEntryException e) {
        	    	log.error("Error while loading the system", e);
        	    }
        	}		
			deviceNetworkDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.DEVICE_NETWORK);
	    	deviceNetworkBean = deviceNetworkDao.retrieve("DeviceNetworkBeanSingleton");
	    	config.setDeviceNetworkBean(deviceNetworkBean);
		} catch (DAOException e1) {
	    	e1.printStackTrace();
	    	log.error("Error while loading the system", e1);
		} catch (DAOManagerException e1) {
	    	e1.printStackTrace();
	    	log.error("Error while loading the system", e1);
		} catch (NotFoundException e) {
			log.warn("EquipmentBean not found. No device agents will be started", e);
		}
		return config;
    }
    
    /**
     * Builds the configuration on demand under the equipConfigDao lock, which update() also takes
     * to drop it. The field is read after the lock is released.
     */
    public EquipmentPhysicalConfiguration getConfig() {
		synchronized (equipConfigDao) {
			if (config == null) {
				updateConfig();
			}
		}
		return config;
	}
    
	/**
	 * Creates one agent service per device network link. For each link it picks the slot the link
	 * runs on, resolves one device's data group id and finds the device service definition
	 * matching that id. It then registers that definition with per-link arguments.
	 */
	private void addDeviceAgentServices(EquipmentPhysicalConfiguration config) {
		if (config == null) {
			return;
		}
		slotsWithConnectedRouter.clear();
		Registry registry = config.getClusterTable().getRegistry();
		List<LinkBean> links = deviceNetworkBean == null ? new ArrayList<LinkBean>() : deviceNetworkBean.getLinkBeans();
		for(int x=0;x<links.size();x++) {
			try {
				LinkBean link = links.get(x);
				URINode portURIA = URITreeNode.create(link.getPortAURI());
				URINode portURIB = URITreeNode.create(link.getPortBURI());
				boolean portANetworkFrame = link.getPortAURI().endsWith(FRAME_NETWORK_PORT_SUFFIX);
				boolean portBNetworkFrame = link.getPortBURI().endsWith(FRAME_NETWORK_PORT_SUFFIX);
		 
				PortBlock portA = (PortBlock) registry.getBlock(portURIA);
				PortBlock portB = (PortBlock) registry.getBlock(portURIB);
				DeviceBlock deviceA = portA.getDevice();
				DeviceBlock deviceB = portB.getDevice();
				
				Slot slot = null;
				Integer logicalSlotId;
				String physicalPort = "";
		
				// Example: a link whose port B URI ends with the frame network suffix runs on the
				// master slot with no ComPort argument. Otherwise port A's card slot is used,
				// falling back to port B's, and the physical port of that side becomes the ComPort
				// argument.
				if (portANetworkFrame || portBNetworkFrame) {
					// links on the frame network port run on the master slot
					logicalSlotId = getMasterSlot();
				} else {
					slot = getSlotId(portA);
					physicalPort = portA.getPort().getPhysical();
					if (slot == null) {
						slot = getSlotId(portB);
						physicalPort = portB.getPort().getPhysical();
					}
					// If neither port sits on a card slot, slot is null here; the exception is
					// caught below and the link is skipped.
					logicalSlotId = slot.getLogicalId();
				}
		
				// Router links only record their card's hard slot. A router link on the frame
				// network port has a null slot and takes the agent branch.
				if ((link.getPortAURI().startsWith("agent.9000") || link.getPortBURI().startsWith("agent.9000")) && slot != null) {
		        	// Skip "Router". We don't want an agent to start because of routers.
		        	log.debug("Skipping legacy router link.");
		        	slotsWithConnectedRouter.add(slot.getHardId());
		        } else {
		    		String id=deviceA.getDataGroup().getId();
					String uri;
					String uid;
					// Device B supplies the id, URI and path when device A has no data group id.
					// For device A the UID is used instead.
					if(id==null){
						// device A has no data group id: use device B
						id = deviceB.getDataGroup().getId();
						uri= deviceB.getDescriptor().getUri().toString();
						uid=deviceB.getPath();
					} else {
						uri= deviceA.getDescriptor().getUri().toString();
						uid=deviceA.getUID();
					}
		            if (id != null) {
		            	ServiceDefinition serviceDefinition = findAgentServiceForDeviceId(id);
		                if (serviceDefinition != null) {
		                	// The ComPort argument is added only when a physical port was found.
		                	// Path always carries this manager's MBean name.
		                	if (StringUtils.isNotBlank(physicalPort)) {
		                		serviceDefinition.setArgsParameters(new String[]{"ComPort=" + physicalPort, "Path=" + MBEAN_NAME});
		                	} else {
		                		serviceDefinition.setArgsParameters(new String[] {"Path=" + MBEAN_NAME});
		                	}
		                	// addService keeps the first service per name+URI, so a second link
		                	// for the same device adds nothing.
		                	addService(serviceDefinition, uri, logicalSlotId, uid);
		                }
		            }
		        }
			}
			catch (Exception e) {
				// skip links that cannot be resolved
				log.error("unexpected error in adding agent for link index " + x);
			}

		}
	}

	/**
	 * Adds every enabled frame service on this node's own logical slot, but only while that slot
	 * is online. Frame services have an empty URI, so each is registered once by name.
	 */
	private void addFrameServices() {
      for (ServiceDefinition serviceDefinition : frameServices) {
    	  if (!serviceDefinition.isEnabled()) {
	          continue;
	      }
    	  Integer slotId = new Integer(executive.getOurLogicalSlotId());
    	  if (isSlotOnline(slotId)) {
    		  addService(serviceDefinition, null, slotId, null);
    	  } else {
    		  log.warn("slot not online, not starting service " + serviceDefinition.getName() + "  slot " + slotId);
    	  }
      }
    }
	
	/**
	 * Registers a service under its definition name plus URI, turning a null URI or UID into an
	 * empty string. Example: name X with a null URI is keyed X. If the key already exists, the
	 * existing instance is kept unchanged and the new definition is dropped.
	 */
	private void addService(ServiceDefinition serviceDefinition, String uri, Integer logicalSlotId, String uid) {
        if (uri == null) uri = "";
        if (uid == null) uid = "";
        Service service = serviceRegistry.get(serviceDefinition.getName() + uri);
        if(service==null){
        	service = new Service(serviceDefinition);
        	if (log.isDebugEnabled()) {
        		String address = "null";
            	InetAddress inetAddress = executive.getInetAddress(logicalSlotId);
	        	if (inetAddress != null) {
	        		address = inetAddress.getHostAddress();
	        	}	    
	            log.debug("adding service " + service.getName() + " on (logical) slot " + logicalSlotId + " with address: " + address);
	        }
	        // The address is taken from the executive now; startService and stopService refresh
	        // it.
	        service.setInetAddress(executive.getInetAddress(logicalSlotId));
	        service.setDeviceUri(uri);
	        service.setDeviceUid(uid);
	        service.setLogicalSlotId(logicalSlotId);
	        serviceRegistry.put(serviceDefinition.getName() + uri, service);
	        services.add(service);
        	log.debug("adding service: " + service);
        }
    }

	/**
	 * A slot is online when addNode added it, it has not been removed, and the executive also
	 * knows its address.
	 */
	private boolean isSlotOnline(Integer logicalSlotId) {
		if(!slots.contains(logicalSlotId)) {
			return false;
		} else {
			// the slot must also have an IP address
			InetAddress ip = executive.getInetAddress(logicalSlotId);
	    	return ip != null;
    	} 
	}

    /**
     * Walks up a block's parents to the first block whose descriptor type is Card and returns that
     * card's slot. It returns null when there is no card ancestor or no slot block, and throws
     * when the slot block has no slot.
     */
    private Slot getSlotId(BlockObject blockRef) {
        BlockObject block = blockRef;
        Slot result = null;
        while (block != null && !block.getDescriptor().getType().equals(Card.class)) {
            block = block.getParent();
        }
        if (block != null) {
	        CardBlock card = (CardBlock)block;
	        SlotBlock slot = card.getSlotBlock();
	        if (slot != null) {
		        result = slot.getSlot();
		        if (result == null) {
		            throw new IllegalArgumentException("Model is invalid. No HardId defined for slot");
		        }
	        }
        }
        return result;
    }

    /**
     * Each start parameter of each device service definition is used as a regular expression
     * against the text supportedUri=agent.<id>; for id 12 that text is supportedUri=agent.12. The
     * first match returns a new ServiceDefinition built from that definition, and the caller sets
     * per-link arguments on it.
     */
    private ServiceDefinition findAgentServiceForDeviceId(String id) {
        List<ServiceDefinition> services = executive.getDeviceServices();
        for (ServiceDefinition service : services) {
            String[] params =  service.getStartParameters();
            for (String parm : params) {
            	if ((SUPPORTED_URI_KEYWORD + "=agent." + id).matches(parm)) {
                    return new ServiceDefinition(service);
                }
            }
        }
        return null;
    }
    
    /**
     * Starts or reloads every service; startService skips those on offline slots.
     */
    private void startServices() {
    	for (Service service : services) {
    		startService(service);
    	}
    }

    private void startServices(int logicalSlotId) {
        // start the services for a newly added slot
    	log.debug("starting services for slot " + logicalSlotId);
        for (Service service : services) {
            // Only services already in the set are started. A slot added before any configuration
            // pass has none yet.
            if (service.getLogicalSlotId() == logicalSlotId) {
                log.info("starting service : " + service.getName() + " on slot " + service.getLogicalSlotId());
                startService(service);
            }
        }
    }
    
    private void stopServices() {
        log.debug("ServicesManager: stopServices");
        for (Service service : services) {
            stopService(service);
        }
    }

    /**
     * Asks the executive on the service's node to stop it over a fresh JMX connection, and marks
     * it stopped on success. Services not recorded as running, or on offline slots, are left
     * alone.
     */
    private void stopService(Service service) {
    	log.info("stopping service: " + service.toString());
    	if (!service.isRunning()) {
    		log.warn("ServicesManager was asked to stop service but it is not running: " + service.toString());
    		return;
    	}
    	
    	if (!isSlotOnline(service.getLogicalSlotId())) {
    		log.warn("service in offline slot: " + service.toString());
    		return;
    	}
		InetAddress ip = executive.getInetAddress(service.getLogicalSlotId());
    	service.setInetAddress(ip);
        String urlS = buildExecutiveJmxUrl(ip.getHostAddress());
        JMXConnector jmxc = null;
    	try {
			JMXServiceURL url = new JMXServiceURL(urlS);
			jmxc = JMXConnectorFactory.connect(url, null);
			MBeanServerConnection executiveMbsc = jmxc.getMBeanServerConnection();
			ExecutiveManagementMBean exec = (ExecutiveManagementMBean) MBeanUtils.getMBeanProxy(executiveMbsc, 
					ExecutiveManagementMBean.MBEAN_NAME,
					ExecutiveManagementMBean.class);
			
	    	exec.stopService(service.getName(), service.getDeviceUri(), service.getDeviceUid());
	    	service.setState(0);
		} catch (MalformedURLException e1) {
			log.warn("cannot stop service " + service.getName(), e1);
		} catch (IOException e) {
			log.warn("cannot connect to remote executive MBean server for service " + service.getName(), e);
		} catch(UndeclaredThrowableException ex) {
			log.warn("cannot stop service " + service.getName(), ex);
		} catch (ServiceException e) {
			log.warn("cannot stop service " + service.getName(), e);
		} finally {
			if (jmxc != null) try {
				jmxc.close();
			} catch (IOException e) {}
		}
        
        // Alarms for a device service are cleared even when the stop call above failed.
        if(!StringUtils.isEmpty(service.getDeviceUri())){
        	// let's make sure alarms get cleared when services stop
        	VroomAlarmDispatcher.getInstance().clearAlarms(service.getDeviceUri());
        }
    }

    /**
     * Starts or reloads one service on its slot's executive. A single node uses the persistent
     * connector; other nodes use a JMX connection opened and closed for this call.
     */
    private void startService(Service service) {
    	
    	if (!isSlotOnline(service.getLogicalSlotId())) {
    		return;
    	}
    	
    	if (NativeInfo.isSingleNode()) {
    		// in single node, the executive management MBean is reached
    		// through the persistent single node connector
    		ExecutiveManagementMBean exec = singleNodeManagementConnector.getMBean();
    		if (exec != null) {
    			startService(service, exec);
    		} else {
    			log.error("singleNode management MBean connector is not available. Cannot load service!");
    		}
    		
    	} else {
    		
    		// The address is read again from the executive, so the call goes to the address
    		// currently known for the slot.
    		InetAddress ip = executive.getInetAddress(service.getLogicalSlotId());
    		service.setInetAddress(ip);
    		String urlS = buildExecutiveJmxUrl(ip.getHostAddress());
    		JMXConnector jmxc = null;
    		try {
    			JMXServiceURL url = new JMXServiceURL(urlS);
    			jmxc = JMXConnectorFactory.connect(url, null);
    			
    			MBeanServerConnection executiveMbsc = jmxc.getMBeanServerConnection();
    			ExecutiveManagementMBean exec = (ExecutiveManagementMBean) MBeanUtils.getMBeanProxy(executiveMbsc, 
    					ExecutiveManagementMBean.MBEAN_NAME,
    					ExecutiveManagementMBean.class);
    			
    			startService(service, exec);

    		} catch (MalformedURLException e1) {
    			log.error("cannot start service " + service.getName(), e1);
    		} catch (IOException e) {
    			log.error("cannot connect to remote executive MBean server for service " + service.getName(), e);
    		} catch (ServiceException e) {
    			log.error("cannot start or restart service " + service.getName(), e);
    		} finally {
    			if (jmxc != null) try {
    				jmxc.close();
    			} catch (IOException e) {}
    		}
    	}
    }
    
    /**
     * Builds the arguments as masterSlot=<current master> followed by the service's own arguments.
     * A service recorded as running is reloaded; otherwise it is started and marked running.
     * Example: master 12 with args [Path=X] gives [masterSlot=12, Path=X].
     */
    private void startService(Service service, ExecutiveManagementMBean exec) {
        try {
            String[] args = new String[1];
            args[0] = "masterSlot=" + getMasterSlot();
            
            args = (String[]) ArrayUtils.addAll(args,service.getArgsParameters());

            if (service.isRunning()) {
            	exec.reloadService(service.getName(), service.getDeviceUri(), service.getDeviceUid(), args);

            	if (NativeInfo.isAXO()) {
            		// short pause after a reload on AXO
            		try {
            			// Pauses one millisecond after each reload on AXO systems.
            			Thread.sleep(1);
            		} catch (Exception e) { }
            	}
            } else {
            	exec.startService(service.getName(), service.getDeviceUri(), service.getDeviceUid(), args);
            	service.setState(1);
            } 
        } catch(UndeclaredThrowableException ex) {
			log.error("cannot start or restart service " + service.getName(), ex);
        } catch (ServiceException e) {
			log.error("cannot start or restart service " + service.getName(), e);
		}
	}

	/**
	 * Substitutes the address, or localhost when null or empty, for the first @ in the prototype
	 * URL taken from a system property. A prototype without @ gives an empty string. Example:
	 * prototype a@b with address localhost gives alocalhostb.
	 */
	private String buildExecutiveJmxUrl(String address) {
		if (address == null || address.equals("")) {
			address = "localhost";
		}
		String proto = System.getProperty("com.briberia.executive.jmxurlprototype", "service:jmx:rmi:///jndi/rmi://@:8086/jmxrmi");
		String [] parts = proto.split("@", 2);
		if (parts.length != 2) {
			log.error("invalid value for com.briberia.executive.jmxurlprototype system property. No @ substitution character found");
			return "";
		}
		String url = "";
		url = parts[0] + address + parts[1];
		return url;
	}
    
	/**
	 * Same substitution as buildExecutiveJmxUrl, using the head0 prototype property and its own
	 * default.
	 */
	private String buildHeadJmxUrl(String address) {
		if (address == null || address.equals("")) {
			address = "localhost";
		}
		String proto = System.getProperty("com.briberia.executive.jmxhead0urlprototype", "service:jmx:rmi:///jndi/rmi://@:8084/jmxrmi");
		String [] parts = proto.split("@", 2);
		if (parts.length != 2) {
			log.error("invalid value for com.briberia.executive.jmxhead0urlprototype system property. No @ substitution character found");
			return "";
		}
		String url = "";
		url = parts[0] + address + parts[1];
		return url;
	}
	
    /**
     * Worker loop: takes requests from the queue in order and handles each one. An exception from
     * one request is logged, and the loop goes on until running becomes false.
     */
    public void run() {
        try {
            if (log.isDebugEnabled()) {
                log.debug("ServicesManager thread running, registerMasterObserver");
            }
            if (log.isDebugEnabled()) {
                log.debug("registerMasterObserver done");
            }
            while (isRunning()) {
                try {
                    Request request = (Request) queue.getWork();
                    if (log.isDebugEnabled()) {
                        log.debug("got request from queue: " + request.getType().getName());
                    }
                    processRequest(request);
                } catch (Exception e) {
                    log.error("unexpected error in ServicesManager thread - continuing", e);
                }
            }
        } catch (Exception e) {
            log.error("unexpected error in ServicesManager thread", e);
        }
    }
	
    /**
     * Handles one request under the services lock, so node changes and configuration passes never
     * interleave. Request types other than INSERT and REMOVE are ignored.
     */
    private void processRequest(Request request) {
    	synchronized (services) {
    		if (request.getType().equals(RequestTypeEnum.INSERT)) {
    			addNodePrivate(request.getAddress(), request.getLogicalSlotId());
    			return;
    		} else if (request.getType().equals(RequestTypeEnum.REMOVE)) {
    			removeNodePrivate(request.getAddress(), request.getLogicalSlotId());
    			return;
    		}
    	}
	}
	
	/**
	 * Wraps executive failures in a RuntimeException, so callers get an unchecked exception
	 * instead of ExecutiveException.
	 */
	public int getOurSlot() {
        try {
            int ourSlot = FrameExecutive.getInstance().getOurLogicalSlotId();
            log.debug("getOurSlot: " + ourSlot);
            return ourSlot;
		} catch (ExecutiveException e) {
			throw new RuntimeException(e);
		}
	}

	public InetAddress getOurLocalAddress() {
		try {
			return FrameExecutive.getInstance().getLocalInetAddress();
		} catch (ExecutiveException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Both slot mappings delegate to UriBundleUtil.
	 */
	public int mapHardSlotToLogical(int hardSlot) {
		return UriBundleUtil.getInstance().getLogicalSlotId(hardSlot);
	}

	public int mapLogicalSlotToHard(int logicalSlot) {
		return UriBundleUtil.getInstance().getHardSlotId(logicalSlot);
	}

	/**
	 * Runs a configuration pass when no slot list exists yet. On a non-master the pass returns
	 * early, so null is returned.
	 */
	public synchronized Slot[]  getSamSlots() {
		if(samSlots==null){
			processUpdatedEquipmentPhysicalConfiguration();
		}
		return samSlots;
	}

	/**
	 * Returns the live list, which addDeviceAgentServices clears and refills.
	 */
	public List<Integer> getSlotsWithConnectedRouter() {
		return slotsWithConnectedRouter;
	}

    /**
     * DAO listener callback: drops the cached configuration, so the next getConfig or updateConfig
     * builds a new one.
     */
    public void update(Observable o, Object arg) {
    	synchronized (equipConfigDao) {
        	config = null;
		}
    }

	/**
	 * Rebuilds the configuration when the equipment bean's last-modified time changed or none is
	 * cached. Otherwise it removes the devices readConfig added last time, so readConfig can add
	 * them again without duplicates. Either way the recorded device list is emptied; on any error
	 * the previous configuration and list are kept.
	 */
	private void updateConfig() {
		synchronized (equipConfigDao) {
			try {
				EquipmentLayoutBean equipmentBean = equipConfigDao.retrieve("EquipmentLayoutBeanSingleton");
				long currentLastModified = equipmentBean.getLastModifiedTime();

				if(configLastModifiedTime != currentLastModified || 
						config == null) {
					config = null;
					config = new EquipmentPhysicalConfiguration(equipmentBean);
					configLastModifiedTime = currentLastModified;
				} else {
					for (DeviceBlock device : configLastDevices) {
						config.removeDevice(device);
					}
				}
				configLastDevices.clear();
			} catch(Exception e) {
				// keep the previous configuration
				log.warn("cannot get updated equipment");
			}
		}
	}
	
	/**
	 * On the master, restarts every service whose JVM parameters equal the argument. startService
	 * reloads services recorded as running and starts stopped ones.
	 */
	public synchronized void serviceRestart(String wallJvm) {
		if (!isMaster()) {
        	return;
    	}
    	
    	for (Service service : services) {
    		if (service.getJvmParameters().equals(wallJvm)) {
    			startService(service);
    		}
    	}

	}
}
