package com.briberia.adapter.gsmplugin.alarm;

import com.briberia.adapters.generic.UriResolver;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.common.MetaDataValues;
import com.briberia.icontrol.gsm.common.PluginDescriptor;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.AlarmProviderPlugin;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.core.SingleInstancePlugin;
import com.briberia.icontrol.gsm.server.plugins.providers.VirtualAlarmPluginUIFactory;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BeanURIEncoder;
import com.briberia.monako.data.bean.BeanURIEncoderException;
import com.briberia.monako.data.bean.BeanURIEncoderManager;
import com.briberia.monako.data.bean.alarm.SubAlarmBean;
import com.briberia.monako.data.bean.alarm.VirtualAlarmBean;
import com.briberia.monako.data.util.BeanComparator;
import com.briberia.store.hibernatedb.event.DatabaseEvent;
import com.briberia.store.hibernatedb.event.DatabaseEventTypeEnum;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;
import org.xmldb.api.modules.XMLResource;

/**
 * From the configured alarms, create overall alarms, all 
 * within the same plug-in.
 * <p>
 * Configuration takes the form of an URI of the resulting alarm 
 * and a list of URI of sub-alarms. The resulting alarm status is computed
 * from the sub-alarms according to the configured status logic.
 * The standard alarm fault action & action messages can be setup. Those
 * options are not specific to this plug-in or not part of the plug-in 
 * specific static configuration, but are configured in the dynamic part
 * by GV.
 */
public class OverallAlarmCreatorPlugin implements 
			AlarmProviderPlugin,
			SingleInstancePlugin,
			OverallAlarmCreatorPluginMBean {
	
	private static final Logger log = Logger.getLogger(
			OverallAlarmCreatorPlugin.class);
	
	/** JMX Management bean name. */
	public static final String MBEAN_NAME = ClassUtils.getPackageName(
			OverallAlarmCreatorPlugin.class) 
		+ ":name=OverallAlarmCreatorPlugin";
	
	/** Global alarm prefix, usually for Kx plug-ins global alarms */
	public static final String GLOBALALARM_PREFIX = "GlobalAlarm_";
	
	/** The root folder for global alarms generated from this plug-in */
	public static final String GLOBARLALARM_ROOT_FOLDER = "Global alarms (auto generated)";

	/** Virtual alarm plug-in class */
	private static final String VIRTUAL_ALARM_PLUGIN_CLASS = 
		"com.briberia.adapter.gsmplugin.alarm.KxVirtualAlarmPlugin";
	
	/** Description for transient plug-in */
	private static final String PLUGIN_INIT_DESCRIPTION = "Initialized as transient by overall alarm creator";
	
	
	/** GSMServer plug-in manager */
	private GSMServer gsm;
	
	/** Bean persistence manager, after a failure test for null before use */
	private BeanDAO<VirtualAlarmBean> beanDAO;

	/** Listener for bean changes after successful DAO acquisition */
	private DAOListener daoListener;
	
	/** Created alarms, key is the UUID, value is the PluginHandle */
	private final Map<String, PluginHandle> createdAlarms;
	
	/** Reference resolver */
	private final UriResolver uriResolver;
	
	/** Overall alarm contribution override, 0 = no override */
	private int contributionOverride = 0;

	/** Reference to DAQ bridge */
	private DAQBridge daq;
	
	/** Sub-alarm consumer counters, key is the alarm descriptor, value the number of overall alarms referencing it */
	private final Map<AlarmDescriptor, Integer> subConsumers;

	/** The thread in {@link #destroyAlarm}, null when none */
	private volatile Thread destroyingThread;

	/** The single instance per class loader */
	private static OverallAlarmCreatorPlugin plugin = null;

	/**
	 * Construct a new instance of global alarm plug-in
	 */
	public OverallAlarmCreatorPlugin() {
		log.info("<init>");
		createdAlarms = new HashMap<String, PluginHandle>();
		subConsumers = new HashMap<AlarmDescriptor, Integer>();
		uriResolver = new UriResolver();
		// The static instance is overwritten by each construction. getInstance returns the latest
		// one, or null before the first.
		plugin = this;
	}

	/**
	 * Get the single instance of this plug-in
	 * 
	 * @return OverallAlarmCreatorPlugin
	 */
	public static OverallAlarmCreatorPlugin getInstance() {
		return plugin;
	}
	
	/**
	 * Initialize the plug-in with the persistent configuration
	 * and the provider interface. Save the gsm interface 
	 * for further usage together with other necessary preparation.
	 * 
	 * @param persistentData XMLResource to aggregate or reassemble from, null for new
	 * @param gsmServer GSMServer provider interface
	 * @return boolean 
	 * @see com.briberia.icontrol.gsm.server.core.GSMPlugin#init(org.xmldb.api.modules.XMLResource, com.briberia.icontrol.gsm.server.core.GSMServer)
	 */
	public synchronized boolean init(XMLResource persistentData, GSMServer gsmServer) {
		
		if (log.isDebugEnabled()) {
			log.debug("init - " + persistentData);
		}
		
		gsm = gsmServer;
		
		try {
			
			// JMX management bean
			registerMBean();
			
			// acquire DAQ bridge
			getDAQBridge();
	
			// acquire bean persistence manager into singleton
			getBeanDAO();
			
			// Without a DAO no listener is bound and no alarms are created, but the MBean stays
			// registered.
			if (beanDAO == null) {
				log.error("init - failed to get DAO");
				
			} else {
				
				// Listening to DAO for changes
				if (daoListener == null) {
					daoListener = new DAOListener();
				}
				
				beanDAO.bindDAOListener(daoListener);
				
				// initialize the alarm plug-in instances
				recreateAlarms();
			}
			
		} catch (DAOException x) {
			log.error("init - failed", x);
		
		} catch (DAOManagerException x) {
			log.error("init - failed", x);
			
		} catch (Throwable x) {
			log.error("init - failed", x);
		}
		
		return false;
	}
	
	
	/**
	 * Get the bean DAO instance.
	 * 
	 * @return BeanDAO
	 * @throws DAOException
	 * @throws DAOManagerException
	 */
	protected synchronized BeanDAO<VirtualAlarmBean> getBeanDAO() 
	throws DAOException, DAOManagerException {
		
		if (beanDAO == null) {
			// The DAO is fetched once and kept for later calls. If the factory throws, the field
			// stays null and a later call tries again.
			beanDAO = DAOManager.getFactory().getBeanDAO(
					BeanClassEnum.VIRTUAL_ALARM);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("getBeanDAO - result: " + beanDAO);
		}
		
		return beanDAO;
	}
	
	/**
	 * Get the DAQ bridge instance.
	 * 
	 * @return DAQBridge
	 * @throws DAQFactoryException
	 */
	protected synchronized DAQBridge getDAQBridge() throws DAQFactoryException {
		
		if (daq == null) {
			// The bridge is fetched once and kept for later calls.
			daq = DAQManager.getDAQFactory().getDAQBridge();
		}
		
		return daq;		
	}

	/**
	 * Create all plug-in instance from the persistent DB configuration.
	 * 
	 * @throws DAOException
	 */
	private void createAllAlarms() throws DAOException {
		
		assert beanDAO != null;
		
		List<VirtualAlarmBean> allBeans = beanDAO.getAllBeans();
		// Sorting gives the beans a fixed creation order from one run to the next.
		Collections.sort(allBeans, new BeanComparator());
		
		for (VirtualAlarmBean item : allBeans) {
			createAlarmFromBean(item);
		}
	}

	private synchronized void createAlarms(Collection<String> ids) {
		if (ids != null) {
			VirtualAlarmBean alarmBean;
			Bean bean;
			for (String uuid : ids) {
				try {
					bean = null;
					try {
						bean = beanDAO.retrieve(uuid);
					} catch (NotFoundException x) {
						// A missing bean is only logged, and processing moves on to the next id.
						log.info("recreateAlarms - does not exist: " + uuid);
					}
					if (bean instanceof VirtualAlarmBean) {
						alarmBean = (VirtualAlarmBean)bean;
						createAlarmFromBean(alarmBean);
					}
				} catch (DAOException x) {
					// A DAO failure abandons the remaining ids.
					log.error("recreateAlarms - abort", x);
					break;
				}
			}
		}
	}

	private synchronized PluginHandle createAlarmFromBean(VirtualAlarmBean bean) {
		
		PluginHandle handle = null;
		try {
			String uuid = bean.getUUID();
			URI gsmUri = VirtualAlarmURIEncoder.encodeGsmURI(StringUtils.split(
					bean.getPath(), "/"), bean.getFriendlyName());
			// The current contribution override is read each time a bean is turned into a config.
			VirtualAlarmPluginUIFactory.Config config = createConfig(bean, getContributionOverride(), uriResolver);
			handle = createAlarm(gsmUri, config, bean);
			
			// keep track of handles for safe destruction
			if (handle != null) {
				createdAlarms.put(uuid, handle);
			}
		} catch (Exception x) {
			log.error("createAlarmFromBean - failed", x);
		}
		return handle;
	}

	/**
	 * Destroy all alarm plug-ins from ram.
	 */
	private synchronized void destroyAllAlarms() {

		// Copying the keys is needed because destroyAlarm removes entries from createdAlarms.
		// Iterating the live key set would throw ConcurrentModificationException.
		Set<String> keys = new HashSet<String>(createdAlarms.keySet());
		for (String uuid : keys) {
			destroyAlarm(uuid);
		}
	}
	
	private synchronized PluginHandle destroyAlarm(Object uuid) {
		// Unknown ids return null and leave the server untouched.
		PluginHandle handle = createdAlarms.remove(uuid); 
		if (handle != null) {
			destroyingThread = Thread.currentThread();
			try {
				gsm.destroyPlugin(handle);
			} finally {
				destroyingThread = null;
			}
		}
		return handle;
	}

	/**
	 * @return whether this plug-in is destroying an alarm it created, on the current thread: the
	 *         alarm's bean stays stored (for a recreation, or for the next start)
	 */
	boolean isDestroyingAlarm() {
		return destroyingThread == Thread.currentThread();
	}
	
	private synchronized void destroyAlarms(Collection<String> ids) {
		if (ids != null) {
			for (String uuid : ids) {
				destroyAlarm(uuid);
			}
		}
	}
	/**
	 * Encode plug-in configuration into URI.
	 * 
	 * @param name
	 * @return URI
	 * @throws BeanURIEncoderException
	 */
	private URI encodeURI(String name)
	throws BeanURIEncoderException {
		
		BeanURIEncoder encoder = BeanURIEncoderManager.getURIEncoder();
		
		return encoder.getBeanURI(BeanClassEnum.VIRTUAL_ALARM, name);
	}
	
	
	/**
	 * Get an alarm configuration from a bean
	 * 
	 * @param bean
	 * @param uriResolver
	 * @return Config
	 */
	public static VirtualAlarmPluginUIFactory.Config createConfig(
			VirtualAlarmBean bean,
			UriResolver uriResolver) throws URISyntaxException {
		return createConfig(bean, 0, uriResolver);
	}

	/**
	 * Get an alarm configuration for dynamic plug-in, eventually with a 
	 * forced contribution value.
	 * 
	 * @param bean
	 * @param override non-zero = forced contribution, 0 = from the bean
	 * @param uriResolver
	 * @return Config
	 */
	public static VirtualAlarmPluginUIFactory.Config createConfig(
			VirtualAlarmBean bean, 
			int override,
			UriResolver uriResolver) throws URISyntaxException {
		
		// bean properties..........................................
		String name = bean.getFriendlyName();
		String path = bean.getPath();
		// Names with the global prefix are filed under the generated root folder. For example,
		// path "A/B" with name "GlobalAlarm_X" becomes "Global alarms (auto generated)/A/B". This
		// applies only to the config path; the GSM URI is still encoded from the bean's own path.
		if (name != null && name.startsWith(GLOBALALARM_PREFIX)) {
			path = GLOBARLALARM_ROOT_FOLDER + "/" + path;
		}
		String uuid = bean.getUUID();
		String statusLogic = bean.getStatusLogic().toString();
		boolean incidentTemplate = bean.isIncidentTemplate();
		boolean noLog = bean.isNoLog();
		VirtualAlarmBean.TextLogic textEnum = bean.getTextLogic();
		String textLogic;
		// Text logic is passed as a string. Any value other than NONE or LIST_ERRORS maps to
		// "concatenate".
		if (textEnum == VirtualAlarmBean.TextLogic.NONE) {
			textLogic = "null";
		} else if (textEnum == VirtualAlarmBean.TextLogic.LIST_ERRORS) {
			textLogic = "errors";
		} else {
			textLogic = "concatenate";
		}
		// sub-Alarms...............................................
		Map<AlarmDescriptor, Integer> subAlarms = new HashMap<AlarmDescriptor, Integer>();
		List<SubAlarmBean> subList = bean.getSubAlarms();
		for (SubAlarmBean subBean : subList) {
			
			// Blank or whitespace-only URIs become null here and are skipped below.
			String strUri = StringUtils.trimToNull(subBean.getUri());
			AlarmDescriptor subDesc = null;
			
			// ignore empty uri
			if (strUri == null) {
				log.debug("createConfig - ignoring empty uri");
				continue;
			}

			// ignore static text URI
			if (strUri.startsWith("data:,")) {
				log.debug("createConfig - ignoring static text uri");
				continue;
			}
			
			// resolve the URI and search for potential virtual alarm
			URINode newUri = uriResolver.getResolvedURI(new URI(strUri));
			// A descriptor for a virtual alarm is preferred. Any other URI falls back to a plain
			// descriptor on the resolved URI.
			subDesc = VirtualAlarmURIEncoder.getAlarmDescriptor(newUri.toURI());
			if (subDesc == null) {
				subDesc = new AlarmDescriptorImpl(newUri.toURI());
			}
			int contrib = subBean.getContribution().getContributionValue();
			// A non-zero override replaces every sub-alarm contribution, and 0 keeps the value
			// from the bean. A new override reaches existing alarms only when their configs are
			// built again, such as on a recreate.
			if (override != 0) {
				contrib = override;
			}
				
			// Sub-URIs that resolve to equal descriptors share one map entry, and the contribution
			// read last wins.
			subAlarms.put(subDesc, contrib);
		}
		VirtualAlarmPluginUIFactory.Config config = createConfig(name, path, uuid, statusLogic, textLogic,
				incidentTemplate, noLog, subAlarms);
		
		// metadata
		try {
			URI gsmUri = VirtualAlarmURIEncoder.encodeGsmURI(StringUtils.split(
					bean.getPath(), "/"), bean.getFriendlyName());
			// This uses the same type rule as createAlarm: 1 when text logic is NONE (the literal
			// string "null"), otherwise 4.
			int type = "null".equals(config.textLogic) ? 1 : 4;
			AlarmDescriptor desc = new AlarmDescriptorImpl(gsmUri, null, null,
					null, null, type);
			config.metaDataValues = new MetaDataValues(
				null,
				ObjectUtils.toString(desc.getDeviceURI()),
				ObjectUtils.toString(desc.getDeviceClass()),
				bean.getMetaDataLabel(),
				bean.getMetaDataShortLabel(),
				bean.getMetaDataSource(),
				bean.getMetaDataComments(),
				bean.getMetaDataFrame(),
				bean.getMetaDataRack(),
				bean.getMetaDataSlot(),
				bean.getMetaDataCustomInfo()
			);
			
			
		} catch (Exception x) {
			log.error("createConfig - failed", x);
		}
		return config;
	}
	
	/**
	 * Get an alarm configuration
	 *
	 * @param name
	 * @param path
	 * @param uuid
	 * @param logic
	 * @param textLogic
	 * @param incidentTemplate
	 * @param noLog
	 * @param subAlarms
	 * @return Config
	 */
	public static VirtualAlarmPluginUIFactory.Config createConfig(
			String name,
			String path,
			String uuid,
			String logic,
			String textLogic,
			boolean incidentTemplate,
			boolean noLog,
			Map<AlarmDescriptor, Integer> subAlarms) {
		
		VirtualAlarmPluginUIFactory.Config config = new VirtualAlarmPluginUIFactory.Config();
		config.name = name;
		config.uuid = uuid;
		// StringUtils.split drops empty tokens, so "/A//B/" gives ["A", "B"], and a null path
		// stays null.
		config.path = StringUtils.split(path, "/");
		config.statusLogic = logic;
		config.textLogic = textLogic;
		config.forIncident = incidentTemplate;
		config.noLog = noLog;
		config.subAlarms = subAlarms;
		return config;
	}
	
	/**
	 * Create or reconfigure a configured instance of VirtualAlarm plug-in,
	 * transient for global alarms.
	 * 
	 * @throws URISyntaxException
	 * @throws UnsupportedEncodingException
	 * @throws RemoteException 
	 */
	private PluginHandle createAlarm(
			URI uri,
			VirtualAlarmPluginUIFactory.Config config,
			VirtualAlarmBean bean) 
	throws UnsupportedEncodingException, URISyntaxException, RemoteException {
		
		assert uri != null;
		
		// Keep this rule the same as in createConfig, so the descriptor used for the lookup
		// matches the one used for the metadata.
		int type = "null".equals(config.textLogic) ? 1 : 4;
		AlarmDescriptor desc = new AlarmDescriptorImpl(uri, null, null,
				null, null, type);
		PluginHandle handle = gsm.getAlarmProviderPlugin(desc);
		// Beans are null for alarms created through the MBean createAlarm, so the config name is
		// used instead.
		String friendlyName = bean != null ? bean.getFriendlyName() : config.name;
		if (handle == null) {
			
			// create new one
			PluginDescriptor pluginDescriptor = new PluginDescriptor(
					VIRTUAL_ALARM_PLUGIN_CLASS,
					PLUGIN_INIT_DESCRIPTION);
			
			// Globally prefixed alarms are created as transient instances, and all others as
			// regular plugin instances. Both get their configuration with "NO_SAVE".
			if (friendlyName.startsWith(GLOBALALARM_PREFIX)) {
				handle = gsm.instantiateTransientPlugin(pluginDescriptor);
				
			} else {
				handle = gsm.instantiatePlugin(pluginDescriptor);
			}
			
			// set config
			gsm.setPluginConfiguration(handle, "NO_SAVE", config);
			
		} else {
			// keep the transient plug-in configuration fresh
			if (friendlyName.startsWith(GLOBALALARM_PREFIX)) {
				gsm.setPluginConfiguration(handle, "NO_SAVE", config);
			}
		}
		return handle;
	}
	
	/**
	 * Increase, decrease or remove sub-alarm consumer counter in global
	 * sub-alarm consumer map. Return number of consumer after update.
	 * 
	 * @param subDesc
	 * @param adding true for adding, false for removing
	 * @return number of consumers after update
	 */
	private int updateSubConsumerCount(AlarmDescriptor subDesc, boolean adding) {
		int newCount;
		// The count update and the zero check must happen as one step. checkZeroSubConsumer takes
		// no lock of its own, so every caller holds this same monitor. Java monitors are
		// reentrant, which lets the DAQ methods nest this lock.
		synchronized (subConsumers) {
			Integer value = subConsumers.get(subDesc);
			int oldCount = value == null ? 0 : value.intValue();
			if (oldCount < 0) {
				log.warn("updateSubConsumerCount - invalid count: " + oldCount);
				oldCount = 0;
			}
			
			// increase or decrease
			newCount = oldCount + (adding ? +1 : -1);
			
			// warn when there is no consumer to remove
			if (! adding && oldCount < 1) {
				log.warn("updateSubConsumerCount - no consumer to remove for " 
						+ subDesc.getURI());
			}
			
			// update map with alarm action
			if (newCount > 0) {
				subConsumers.put(subDesc, newCount);
				
			} else {
				subConsumers.remove(subDesc);
			}
		}
		return newCount;
	}
	
	/**
	 * Check if no sub-alarm consumer is registered.
	 * @param subDesc
	 * @return boolean when no consumer
	 */
	private boolean checkZeroSubConsumer(AlarmDescriptor subDesc) {
		Integer value = subConsumers.get(subDesc);
		return value == null || value.intValue() < 1;
	}

	/**
	 * Check if given sub-alarm is a DAQ alarm.
	 * 
	 * @param subDesc
	 * @return boolean when a DAQ alarm
	 */
	private boolean checkDAQAlarm(AlarmDescriptor subDesc) {
		URI uri = subDesc.getURI();
		String scheme = uri.getScheme();
		// A sub-alarm counts as DAQ only when its URI scheme is one of
		// DAQBridge.SUPPORTED_SCHEMES. A URI without a scheme is checked as a null scheme.
		return ArrayUtils.contains(DAQBridge.SUPPORTED_SCHEMES, scheme);
	}
	
	/**
	 * Activate a sub-alarm (only DAQ schemes are handled)
	 * 
	 * @param subDesc
	 */
	public void daqActivateSubAlarm(AlarmDescriptor subDesc) {
		
		// Non-DAQ sub-alarms are not counted, so activations and deactivations for them must not
		// change the map.
		if (! checkDAQAlarm(subDesc)) {
			if (log.isDebugEnabled()) {
				log.debug("daqActivateSubAlarm - not DAQ alarm: " + subDesc);
			}
			return;
		}
		try {
			synchronized (subConsumers) {
				// The DAQ bridge is activated only for the first consumer of a sub-alarm. If
				// activate throws, the counter is not increased, so the next caller tries again.
				if (checkZeroSubConsumer(subDesc)) {
					daq.activate(URITreeNode.create(subDesc.getURI()), this);
				} 
				
				// increase counter
				updateSubConsumerCount(subDesc, true);
			}
		} catch (DAQException x) {
			log.error("activateSubAlarm - failed for " 
					+ subDesc.getURI(), x);
		}
	}

	/**
	 * Deactivate a sub-alarm (only DAQ schemes are handled)
	 * 
	 * @param subDesc
	 */
	public void daqDeactivateSubAlarm(AlarmDescriptor subDesc) {
		
		// Like activation, non-DAQ sub-alarms have no counter to decrement.
		if (! checkDAQAlarm(subDesc)) {
			if (log.isDebugEnabled()) {
				log.debug("daqDeactivateSubAlarm - not DAQ alarm: " 
						+ subDesc);
			}
			return;
		}
		synchronized (subConsumers) {
			
			// decrease counter before checking for remaining consumers
			updateSubConsumerCount(subDesc, false);
			
			try {
				if (checkZeroSubConsumer(subDesc)) {
					daq.deactivate(URITreeNode.create(
							subDesc.getURI()), this);
				}
			} catch (DAQException x) {
				log.warn("destroyAlarm - can't deactivate " 
						+ subDesc.getURI(), x);
			}
		}
	}
	
	// === AlarmProviderPlugin Interface ======================================

	/**
	 * Save the plug-in configuration into persistent XML representation.
	 * Nothing needs to be saved here.
	 * 
	 * @see com.briberia.icontrol.gsm.server.core.GSMPlugin#save(org.xmldb.api.modules.XMLResource)
	 */
	public void save(XMLResource xmlresource) {
		log.info("save - ");
	}
	
	/**
	 * Destroy the plug-in and free used resources. Unregister listener, 
	 * destroy all other alarms and release other resources.
	 * 
	 * @see com.briberia.icontrol.gsm.server.core.GSMPlugin#destroy(org.xmldb.api.modules.XMLResource)
	 */
	public void destroy(XMLResource xmlresource) {
		log.info("destroy - ");
		deregisterMBean();
		if (daoListener != null) {
			// daoListener is set only after the DAO was obtained, so beanDAO is non-null here.
			beanDAO.unbindDAOListener(daoListener);
		}
		destroyAllAlarms();
	}
	
	/**
	 * Get the UI factory of this plug-in.
	 * 
	 * @see com.briberia.icontrol.gsm.server.core.GSMPlugin#getUIFactory(java.lang.String, java.lang.String, com.briberia.icontrol.gsm.common.PluginHandle)
	 */
	public Object getUIFactory(String toolkit, String role, PluginHandle pluginhandle) {
		return null;
	}
	
	/**
	 * Get the current configuration of the plug-in.
	 * 
	 * @see com.briberia.icontrol.gsm.server.core.GSMPlugin#getConfiguration(java.lang.Object)
	 */
	public Object getConfiguration(Object key) {
		return null;
	}
	
	/**
	 * Set a new configuration to the plug-in. For this plug-in, a new plug-in 
	 * instance must be created for each configuration and the older destroyed.
	 * 
	 * @see com.briberia.icontrol.gsm.server.core.GSMPlugin#setConfiguration(java.lang.Object, java.lang.Object)
	 */
	public void setConfiguration(Object key, Object value) {
		// NO-OP, only this instance please
	}
	
	/**
	 * Register JMX management bean within platform MBean server
	 */
	private void registerMBean() {
		try {
			MBeanUtils.registerMBean(this, MBEAN_NAME, OverallAlarmCreatorPluginMBean.class);
		} catch (Exception x) {
			log.error("registerMBean", x);
		}
	}

	/**
	 * Kill JMX management bean from platform MBean server
	 */
	private void deregisterMBean() {
		try {
			MBeanUtils.unregisterMBean(MBEAN_NAME);
		} catch (Exception x) {
			log.error("deregisterMBean", x);
		}
	}

	// === OverallAlarmCreatorPluginMBean ================================================
	
	/**
	 * Create configured instance of VirtualAlarm plug-in.
	 * 
	 * @param name
	 * @param path
	 * @param uuid
	 * @param logic
	 * @param textLogic
	 * @param incidentTemplate
	 * @param noLog
	 * @param subURIs
	 * @param subContribs
	 * @throws Exception
	 */
	public void createAlarm(String name, String path, String uuid, String logic,
			String textLogic, boolean incidentTemplate, boolean noLog, String[] subURIs,
			int[] subContribs) throws Exception {
		
		HashMap<AlarmDescriptor, Integer> subAlarms = new HashMap<AlarmDescriptor, Integer>();
		// subContribs must be at least as long as subURIs, and extra contributions are ignored.
		// Equal URIs collapse into one entry, and the later contribution wins.
		for (int i = 0; i < subURIs.length; i++) {
			subAlarms.put(new AlarmDescriptorImpl(subURIs[i]), subContribs[i]);
		}
		// This URI comes from the bean URI encoder, not from VirtualAlarmURIEncoder, which
		// bean-based alarms use.
		URI uri = encodeURI(name);
		createAlarm(uri, createConfig(name, path, uuid, logic,
				textLogic, incidentTemplate, noLog, subAlarms), null);
	}
	
	/**
	 * Get a copy of all created alarm handles.
	 * 
	 * @return Collection<PluginHandle>
	 */
	public synchronized Collection<PluginHandle> getCreatedAlarms() {
		if (log.isDebugEnabled()) {
			log.debug("getCreatedAlarms - ");
		}
		
		return new ArrayList<PluginHandle>(createdAlarms.values());
	}

	/**
	 * Get a string list of all alarm descriptors.
	 * 
	 * @see OverallAlarmCreatorPluginMBean#getCreatedAlarmStrings()
	 */
	public String[] getCreatedAlarmStrings() {
		
		ArrayList<String> uriList = new ArrayList<String>();
		for (PluginHandle handle : getCreatedAlarms()) {
			try {
				AlarmDescriptor desc = (AlarmDescriptor)gsm.getPluginConfiguration(handle,
					"descriptor");
				uriList.add(desc != null ? desc.getURI().toString() : null);
			} catch (RemoteException e) {
				log.warn("getCreatedAlarmStrings - Could not get plugin configuration for handle " + handle, e);	
			}
		}
		String[] array = uriList.toArray(new String[uriList.size()]);
		return array;
	}
	
	/**
	 * Print all created alarms.
	 * 
	 * @see com.briberia.adapter.gsmplugin.alarm.OverallAlarmCreatorPluginMBean#printCreatedAlarms()
	 */
	public void printCreatedAlarms() {
		
		Collection<PluginHandle> plugins = getCreatedAlarms();
		
		if (plugins.isEmpty()) {
			System.out.println("No overall alarm created.");
			return;
		}
		
		for (PluginHandle handle : plugins) {
			printAlarmPlugin(handle);
		}
	}
		
	/**
	 * Print out plugin configuration description and status
	 * 
	 * @see com.briberia.adapter.gsmplugin.alarm.OverallAlarmCreatorPluginMBean#printCreatedAlarms()
	 */
	private void printAlarmPlugin(PluginHandle handle) {
		try {
			AlarmDescriptor desc = (AlarmDescriptor)gsm.getPluginConfiguration(
					handle, "descriptor");
			Set<AlarmDescriptor> subs = (Set<AlarmDescriptor>)gsm.getPluginConfiguration(
					handle, "subAlarms");
			StringBuffer buf = new StringBuffer("Overall alarm: ");
			buf.append(desc.getURI());
			buf.append(" --> ");

			// activate main alarm
			try {
				
				// activate overall alarm
				AlarmProducer.SubscriptionResult result = 
					gsm.activateAlarms(null, new AlarmDescriptor[] {desc}, null);
				// A single descriptor was passed, so its status is at index 0.
				Alarm a = result.currentStatus[0];
				buf.append(a != null ? String.valueOf(a.getState()) : "?");
			} catch (RuntimeException x) {
				log.warn("printAlarmPlugin - overall: " + desc 
						+ " - " + x);
			}		
			System.out.println(buf);
			
			// activate sub-alarms
			try {
				
				// convert sub-alarm list into array
				AlarmDescriptor[] array = subs.toArray(new AlarmDescriptor[subs.size()]);
				// Statuses are printed in the order the set's array was built.
				AlarmProducer.SubscriptionResult result = gsm.activateAlarms(null, array, null);
			
				// print out status
				for (Alarm a : result.currentStatus) {
					buf.setLength(0);
					if (a == null) {
						buf.append("null");
					} else {
						buf
						.append('\t')
						.append(a.getDescriptor().getURI())
						.append(" --> ")
						.append(a.getState());
					}
					System.out.println(buf);
				}
			} catch (RuntimeException x) {
				log.warn("printAlarmPlugin - subalarms - " + x);
			}
			
		} catch (RemoteException ex) {
			log.warn(
				"printAlarmPlugin - Could not get plugin configuration for handle: " + handle, ex);
		}
	}

	/**
	 * Print all data beans.
	 * 
	 * @see com.briberia.adapter.gsmplugin.alarm.OverallAlarmCreatorPluginMBean#printDataBeans()
	 */
	public void printDataBeans() {
		
		try {
			List<VirtualAlarmBean> allBeans = beanDAO.getAllBeans();
			Collections.sort(allBeans, new BeanComparator());
			if (allBeans.isEmpty()) {
				System.out.println("No bean found.");
				return;
			}
			for (VirtualAlarmBean bean : allBeans) {
				
				String str = bean.getPath() + " : " + bean.getFriendlyName()
					+ "\n\t" + bean.getUUID() 
					+ " : " + bean.getStatusLogic() 
					+ " : " + bean.getTextLogic()
					+ " : " + bean.isIncidentTemplate()
					;
				
				System.out.println("Data bean: " + str);
				for (SubAlarmBean subBean : bean.getSubAlarms()) {
					System.out.println("\t" + subBean.getUri());
				}
			}
		} catch (DAOException x) {
			log.error("printDataBeans - ", x);
		}		
	}
	
	
	/**
	 * Get alarm status from plug-in instance.
	 * 
	 * @see com.briberia.adapter.gsmplugin.alarm.OverallAlarmCreatorPluginMBean#getAlarmStatus(java.lang.String)
	 */
	public byte getAlarmStatus(String uri) throws URISyntaxException {
		
		Alarm a = getAlarm(uri);
		return a.getState();
	}

	/**
	 * Get alarm text from plug-in instance.
	 * 
	 * @see com.briberia.adapter.gsmplugin.alarm.OverallAlarmCreatorPluginMBean#getAlarmText(java.lang.String)
	 */
	public String getAlarmText(String uri) throws URISyntaxException {
		
		Alarm a = getAlarm(uri);
		return a.getText();
	}	
	
	/**
	 * Get alarm from plug-in instance.
	 * 
	 * @param uri
	 * @return Alarm
	 * @throws URISyntaxException
	 */
	public Alarm getAlarm(String uri) throws URISyntaxException {
		
		AlarmDescriptor desc = new AlarmDescriptorImpl(new URI(uri));		
		AlarmProducer.SubscriptionResult result = 
			gsm.activateAlarms(null, new AlarmDescriptor[] {desc}, null);
		Alarm a = result.currentStatus[0];
		return a;
	}	
	
	/**
	 * Get a plain text description of the plug-in configuration.
	 * 
	 * @param uri
	 * @return String  
	 * @throws RemoteException
	 * @throws URISyntaxException
	 * @see com.briberia.adapter.gsmplugin.alarm.OverallAlarmCreatorPluginMBean#getAlarmConfigString(java.lang.String)
	 */
	public String getAlarmConfigString(String uri)
		throws URISyntaxException, RemoteException {
			
		String str = null;
		AlarmDescriptor desc = new AlarmDescriptorImpl(new URI(uri));
		// Returns null when no plugin is registered for the URI.
		PluginHandle handle = gsm.getAlarmProviderPlugin(desc);
		if (handle != null) {
			VirtualAlarmPluginUIFactory.Config config = (VirtualAlarmPluginUIFactory.Config)gsm.getPluginConfiguration(handle, null);
			// The configuration is dumped by reflection, so every field of the config shows up,
			// including metadata.
			str = ToStringBuilder.reflectionToString(config, ToStringStyle.MULTI_LINE_STYLE);
		}
		return str;
	}
	
	/**
	 * Get a plain text description of the sub-alarm configuration, which is
	 * the current status.
	 * 
	 * @param uri String (requires a URI type!)
	 * @return String  
	 * @throws RemoteException
	 * @throws URISyntaxException
	 */
	public String getSubAlarmStatusString(String uri)
	throws URISyntaxException, RemoteException {
		StringBuffer buf = new StringBuffer();
		AlarmDescriptor desc = new AlarmDescriptorImpl(new URI(uri));
		// No registered plugin for the URI gives an empty string.
		PluginHandle handle = gsm.getAlarmProviderPlugin(desc);
		if (handle != null) {
			Set<AlarmDescriptor> subDescs = (Set<AlarmDescriptor>)gsm.getPluginConfiguration(handle,
					"subAlarms");
			for (AlarmDescriptor sub : subDescs) {
				AlarmProducer.SubscriptionResult result = 
					gsm.activateAlarms(null, new AlarmDescriptor[] {sub}, null);
				buf
				.append(sub.getURI())
				.append(" : ")
				.append(result.currentStatus[0].getState())
				.append('\n');
					
			}
		}
		return buf.toString();
	}
	
	/**
	 * Resolve the argument URI according to the alarm URI aliases.
	 * 
	 * @param uri
	 * @return String
	 * @throws URISyntaxException
	 * @see OverallAlarmCreatorPluginMBean#getResolvedURI(java.lang.String)
	 */
	public String getResolvedURI(String uri) throws URISyntaxException {
		return uriResolver.getResolvedURI(new URI(uri)).toString();
	}

	public int getContributionOverride() {
		return contributionOverride;
	}

	public void setContributionOverride(int contrib) {
		contributionOverride = contrib;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briberia.adapter.gsmplugin.alarm.OverallAlarmCreatorPluginMBean#recreateAlarms()
	 */
	public void recreateAlarms() {
		recreateAlarms(null);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briberia.adapter.gsmplugin.alarm.OverallAlarmCreatorPluginMBean#recreateAlarms(java.util.Collection)
	 */
	public synchronized void recreateAlarms(Collection<String> ids) {
		if (ids != null) {
			VirtualAlarmBean alarmBean;
			Bean bean;
			for (String uuid : ids) {
				try {
					// The old instance is destroyed before the bean is read. If the bean no longer
					// exists, no plugin is left behind.
					destroyAlarm(uuid);
					bean = null;
					try {
						bean = beanDAO.retrieve(uuid);
					} catch (NotFoundException x) {
						log.info("recreateAlarms - does not exist: " + uuid);
					}
					if (bean instanceof VirtualAlarmBean) {
						alarmBean = (VirtualAlarmBean)bean;
						createAlarmFromBean(alarmBean);
					}
				} catch (DAOException x) {
					log.error("recreateAlarms - abort", x);
					// A DAO failure stops processing for all remaining ids, not just the current
					// one.
					break;
				}
			}
		} else {
			// A null id list means rebuild everything: every tracked alarm is destroyed, then one
			// is created for each stored bean.
			destroyAllAlarms();
			try {
				createAllAlarms();
			} catch (DAOException x) {
				log.error("recreateAlarms - create failed", x);
			}			
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.briberia.adapter.gsmplugin.alarm.OverallAlarmCreatorPluginMBean#dispatchAlarmStatus(java.lang.String, int)
	 */
	public void dispatchAlarmStatus(String uri, int status) {
		
		AlarmDescriptor desc = null;
		try {
			desc = new AlarmDescriptorImpl(new URI(uri));
		} catch (URISyntaxException x) {
			log.error("dispatchAlarmStatus - ", x);
		}
		if (desc == null) {
			return;
		}
		AlarmProducer.SubscriptionResult result = gsm.activateAlarms(null,
				new AlarmDescriptor[] { desc }, null);
		// Exactly one descriptor is passed in, so index 0 is its alarm.
		Alarm a = result.currentStatus[0];
		// The int is narrowed to a byte before it is converted. Values outside -128..127 wrap, for
		// example 300 becomes 44.
		int statuses = AlarmImpl.buildStatus((byte) status);
		a.setCurrentStates(statuses);
		gsm.dispatchAlarms(new Alarm[] { a });	
		
		// activation to print updated status in log
		result = gsm.activateAlarms(null,
				new AlarmDescriptor[] { desc }, null);
		if (log.isInfoEnabled()) {
			log.info("dispatchAlarmStatus - updated: "
					+ result.currentStatus[0]);
		}
	}
	
	
	/**
	 * Listener reacting on bean updates from GV.
	 * Updates can be: new bean, removed bean, updated bean and complete database
	 * 
	 */
	private class DAOListener 
	implements Observer {
		
		/** Class logger */
		private final Logger log = Logger.getLogger(DAOListener.class);

		/**
		 * React on new bean update from bean DAO.
		 * DAO updates are received as collection of DatabaseEvent items;
		 * an UPDATEALL event requests a full refresh.
		 * 
		 * @param source Observable
		 * @param arg Object, expected as Collection<DatabaseEvent>
		 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
		 */
		public synchronized void update(Observable source, Object arg) {
			
			if (log.isInfoEnabled()) {
				log.info("update - " + arg);
			}
			DAOUpdateUtil updates = getUpdatedIds(arg);
			// Order matters: updated beans are rebuilt first, then deleted ones are removed, then
			// new ones are created. After an UPDATEALL event all three lists are null. So
			// recreateAlarms(null) does a single full rebuild from the database, and the two calls
			// after it do nothing.
			recreateAlarms(updates.updatedIds);
			destroyAlarms(updates.deletedIds);
			createAlarms(updates.createdIds);
		}
		
		/**
		 * Get list of updated plug-in ids for further processing.
		 * 
		 * @param arg
		 * @return DAOUpdateUtil
		 */
		private DAOUpdateUtil getUpdatedIds(Object arg) {
			
			DAOUpdateUtil updateUtil = new DAOUpdateUtil();
			
			// An argument that is not a collection yields three empty lists, so update then does
			// nothing.
			if (arg instanceof Collection) {
				Collection<DatabaseEvent> events = (Collection<DatabaseEvent>)arg;
				for (DatabaseEvent e : events) {
					if (e.getOptype() == DatabaseEventTypeEnum.UPDATEALL) {
						
						// null lists mean a full refresh is required
						updateUtil.createdIds = null;
						updateUtil.deletedIds = null;
						updateUtil.updatedIds = null;
						return updateUtil; 
						
					} else if (e.getOptype() == DatabaseEventTypeEnum.UPDATE) {
						// Events are collected in arrival order, so one UUID can appear in more
						// than one list within a batch.
						updateUtil.updatedIds.add(e.getUuid());
						
					} else if (e.getOptype() == DatabaseEventTypeEnum.DELETE) {
						updateUtil.deletedIds.add(e.getUuid());
						
					} else if (e.getOptype() == DatabaseEventTypeEnum.ADD) {
						updateUtil.createdIds.add(e.getUuid());
					}
				}
			}
			return updateUtil;
		}
	}
	
	/**
	 * Utility structure used to group bean UUID's ready to delete,
	 * recreate or create
	 */
	private class DAOUpdateUtil {
		ArrayList<String> createdIds = new ArrayList<String>();
		ArrayList<String> updatedIds = new ArrayList<String>();
		ArrayList<String> deletedIds = new ArrayList<String>();
	}
	
	public String toString() {
		return "GlobalAlarmPlugin";
	}
}
