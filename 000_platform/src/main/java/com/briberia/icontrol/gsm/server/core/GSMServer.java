package com.briberia.icontrol.gsm.server.core;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmFolder;
import com.briberia.icontrol.gsm.common.AlarmFolderImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.common.PluginDescriptor;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.common.Schedule;
import com.briberia.icontrol.gsm.server.util.AlarmUtils;
import com.briberia.icontrol.gsm.server.util.MemoryXMLResource;
import com.briberia.icontrol.gsm.server.util.XMLStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmldb.api.modules.XMLResource;

/**
 * The alarm server. It runs the plug-ins named by its plug-in manager configuration (an XML file
 * or class path resource named by the system property {@link #CONFIG_PROPERTY}, by default
 * <code>gsmPluginManagerConfig.xml</code>):
 * 
 * <pre>
 * &lt;gsmPluginManagerConfig multiGSMWrapper="class name"&gt;
 *   &lt;pluginHandle className="..." instanceName="description" alternateIds="other class names"/&gt;
 * &lt;/gsmPluginManagerConfig&gt;
 * </pre>
 * 
 * A request for one of the alternate ids makes a plug-in of the entry's class. Provider plug-ins
 * register alarms and send their statuses; the server keeps the current status of each alarm and
 * hands every status to the consumers that activated it (null descriptors activate all alarms).
 * Each plug-in instance has an XML resource in the collection {@link #XMLDB_GSM}/plugins.
 */
public class GSMServer implements com.briberia.icontrol.gsm.common.GSMServer {

	private static final Log log = LogFactory.getLog(GSMServer.class);

	/** The XML:DB collection of the alarm server's data. */
	public static final String XMLDB_GSM = "xmldb:iControl:/db/briberia/gsm";

	/** The system property naming the plug-in manager configuration (a file or a class path resource). */
	public static final String CONFIG_PROPERTY = "com.briberia.icontrol.gsm.server.core.GSMServer.config";

	/** The URI of the server's own health alarm. */
	public static final String HEALTH_URI = "gsm://local/health";

	private static final int STATUS_NORMAL = 10;
	private static final int STATUS_ERROR = 30;

	/**
	 * Thrown when a plug-in sends the status of an alarm that it did not register.
	 */
	public static class PluginNotOwnerException extends Exception {
		private static final long serialVersionUID = 1L;

		public PluginNotOwnerException(String message) {
			super(message);
		}
	}

	/**
	 * The server's health alarm: normal while every plug-in was made and started, in error with the
	 * failures as text otherwise.
	 */
	public static class Health {
		public final AlarmDescriptor alarmDescriptor;

		Health(AlarmDescriptor alarmDescriptor) {
			this.alarmDescriptor = alarmDescriptor;
		}
	}

	/** One plug-in entry of the configuration. */
	private static class ConfigEntry {
		final String className;
		final String instanceName;
		final List<String> alternateIds;

		ConfigEntry(String className, String instanceName, List<String> alternateIds) {
			this.className = className;
			this.instanceName = instanceName;
			this.alternateIds = alternateIds;
		}
	}

	/** One running plug-in instance. */
	private static class PluginEntry {
		final PluginHandle handle;
		final Plugin plugin;
		final XMLResource resource;

		PluginEntry(PluginHandle handle, Plugin plugin, XMLResource resource) {
			this.handle = handle;
			this.plugin = plugin;
			this.resource = resource;
		}
	}

	/** A registered alarm and who owns it (a provider plug-in, or this server for its health). */
	private static class Registration {
		final AlarmDescriptor descriptor;
		final Object owner;

		Registration(AlarmDescriptor descriptor, Object owner) {
			this.descriptor = descriptor;
			this.owner = owner;
		}
	}

	protected GSMSchedulerDelegate schedulerDelegate;

	public final Health health;

	private final List<ConfigEntry> configEntries = new ArrayList<ConfigEntry>();
	private String multiGSMWrapperClass;
	private MultiGSMWrapper multiGSMWrapper;
	private final XMLStore pluginStore = new XMLStore(XMLDB_GSM + "/plugins");

	private final Map<PluginHandle, PluginEntry> plugins = new LinkedHashMap<PluginHandle, PluginEntry>();
	private final Set<PluginHandle> transientPlugins = new HashSet<PluginHandle>();
	private final Map<String, Integer> instanceCounts = new HashMap<String, Integer>();
	private final Map<String, String> failures = new LinkedHashMap<String, String>();

	private final Map<URI, Registration> registrations = new LinkedHashMap<URI, Registration>();
	private final Map<URI, AlarmImpl> statuses = new HashMap<URI, AlarmImpl>();
	private final Map<AlarmConsumer, Set<URI>> subscriptions = new LinkedHashMap<AlarmConsumer, Set<URI>>();
	private final Set<AlarmConsumer> allAlarmConsumers = new LinkedHashSet<AlarmConsumer>();
	/** The consumer being handed alarms on this thread. */
	private final ThreadLocal<AlarmConsumer> serving = new ThreadLocal<AlarmConsumer>();

	public GSMServer() {
		loadConfiguration();
		AlarmDescriptor healthDescriptor = new AlarmDescriptorImpl(URI.create(HEALTH_URI), "Alarm server health",
				new String[] { "System", "Alarm server" }, "GSM", null, 0);
		health = new Health(healthDescriptor);
		registrations.put(healthDescriptor.getURI(), new Registration(healthDescriptor, this));
		statuses.put(healthDescriptor.getURI(), new AlarmImpl(healthDescriptor, (byte) -3, (byte) STATUS_NORMAL, System.currentTimeMillis()));
		initGSMSchedulerDelegate();
	}

	/** Makes the scheduler delegate; called once by the constructor. */
	protected void initGSMSchedulerDelegate() {
		schedulerDelegate = new GSMSchedulerDelegate(this);
	}

	// --- plug-ins ---

	public PluginDescriptor[] getAlarmProviderPluginDescriptors() {
		return getPluginDescriptors(AlarmProviderPlugin.class);
	}

	public PluginDescriptor[] getAlarmConsumerPluginDescriptors() {
		return getPluginDescriptors(AlarmConsumerPlugin.class);
	}

	/**
	 * Makes and starts a plug-in of the descriptor's class (or of the configured class that has it
	 * as an alternate id). For a {@link SingleInstancePlugin} class that already runs, the running
	 * instance's handle is returned.
	 * 
	 * @return the new instance's handle, null if the class cannot be made
	 */
	public PluginHandle instantiatePlugin(PluginDescriptor descriptor) {
		return instantiate(descriptor, false);
	}

	/**
	 * Like {@link #instantiatePlugin}, for an instance whose data is never stored.
	 */
	public PluginHandle instantiateTransientPlugin(PluginDescriptor descriptor) {
		return instantiate(descriptor, true);
	}

	/**
	 * Makes the handle of a new instance; subclasses may return their own handle type.
	 */
	protected PluginHandle createPluginHandle(String className, String id, String description) {
		return new PluginHandle(className, id, description);
	}

	/** Stops the instance and drops its alarms, its subscriptions and its stored data. */
	public void destroyPlugin(PluginHandle handle) {
		PluginEntry entry;
		boolean isTransient;
		synchronized (this) {
			entry = plugins.remove(handle);
			isTransient = transientPlugins.remove(handle);
		}
		if (entry == null) {
			log.warn("destroyPlugin - unknown plug-in " + handle);
			return;
		}
		log.info("destroyPlugin - " + handle);
		try {
			entry.plugin.destroy(entry.resource);
		} catch (Throwable t) {
			log.error("destroyPlugin - " + handle, t);
		}
		List<AlarmDescriptor> owned = new ArrayList<AlarmDescriptor>();
		synchronized (this) {
			for (Registration registration : registrations.values()) {
				if (registration.owner == entry.plugin) {
					owned.add(registration.descriptor);
				}
			}
		}
		if (!owned.isEmpty()) {
			removeAlarmDescriptors(owned.toArray(new AlarmDescriptor[owned.size()]), (AlarmProviderPlugin) entry.plugin, System.currentTimeMillis());
		}
		if (entry.plugin instanceof AlarmConsumer) {
			deactivateAlarms((AlarmConsumer) entry.plugin, null);
		}
		if (!isTransient) {
			try {
				pluginStore.remove(entry.resource);
			} catch (Exception e) {
				log.error("destroyPlugin - cannot remove the data of " + handle, e);
			}
		}
	}

	public Object getPluginConfiguration(PluginHandle handle, Object key) throws RemoteException {
		PluginEntry entry = getEntry(handle);
		return entry == null ? null : entry.plugin.getConfiguration(key);
	}

	public void setPluginConfiguration(PluginHandle handle, Object key, Object configuration) throws RemoteException {
		PluginEntry entry = getEntry(handle);
		if (entry == null) {
			log.warn("setPluginConfiguration - unknown plug-in " + handle);
			return;
		}
		entry.plugin.setConfiguration(key, configuration);
	}

	public MarshalledObject getPluginUIFactory(PluginHandle handle, String toolkit, String role) throws RemoteException {
		PluginEntry entry = getEntry(handle);
		Object factory = entry == null ? null : entry.plugin.getUIFactory(toolkit, role, handle);
		if (factory == null) {
			return null;
		}
		try {
			return new MarshalledObject<Object>(factory);
		} catch (IOException e) {
			throw new RemoteException("UI factory of " + handle + " cannot be marshalled", e);
		}
	}

	/** Has the plug-in write its settings and stores them (transient plug-ins are not stored). */
	public void requestSave(Plugin plugin) {
		PluginEntry entry = null;
		boolean isTransient = false;
		synchronized (this) {
			for (PluginEntry candidate : plugins.values()) {
				if (candidate.plugin == plugin) {
					entry = candidate;
					isTransient = transientPlugins.contains(candidate.handle);
				}
			}
		}
		if (entry == null) {
			log.warn("requestSave - unknown plug-in " + plugin);
			return;
		}
		save(entry, isTransient);
	}

	/** @return the handle of the plug-in that registered the alarm, null if none did */
	public synchronized PluginHandle getAlarmProviderPlugin(AlarmDescriptor descriptor) {
		Registration registration = registrations.get(descriptor.getURI());
		if (registration != null) {
			for (PluginEntry entry : plugins.values()) {
				if (entry.plugin == registration.owner) {
					return entry.handle;
				}
			}
		}
		return null;
	}

	/** @return the handles of the running plug-ins of that type (see {@link PluginHandle#isA}) */
	public synchronized PluginHandle[] getPluginHandles(String type) {
		List<PluginHandle> handles = new ArrayList<PluginHandle>();
		for (PluginHandle handle : plugins.keySet()) {
			if (handle.isA(type)) {
				handles.add(handle);
			}
		}
		return handles.toArray(new PluginHandle[handles.size()]);
	}

	/** @return the running plug-in of that handle, null if none */
	public Plugin getPlugin(PluginHandle handle) {
		PluginEntry entry = getEntry(handle);
		return entry == null ? null : entry.plugin;
	}

	/**
	 * @return the subscription front of this server, made on the first call from the class the
	 *         configuration names (MultiGSMWrapper by default)
	 */
	public synchronized MultiGSMWrapper getMultiGSMWrapper() {
		if (multiGSMWrapper == null) {
			String className = multiGSMWrapperClass != null ? multiGSMWrapperClass : MultiGSMWrapper.class.getName();
			try {
				multiGSMWrapper = (MultiGSMWrapper) Class.forName(className).getConstructor(GSMServer.class).newInstance(this);
			} catch (Exception e) {
				log.error("getMultiGSMWrapper - cannot make " + className, e);
				multiGSMWrapper = new MultiGSMWrapper(this);
			}
		}
		return multiGSMWrapper;
	}

	// --- alarms ---

	/**
	 * Registers alarms of a provider, each with an unknown status until the provider sends one.
	 * 
	 * @throws IllegalArgumentException when another provider owns one of them (its cause is a
	 *             {@link PluginNotOwnerException}); nothing is registered then
	 */
	public void addAlarmDescriptors(AlarmDescriptor[] descriptors, AlarmProviderPlugin provider, long timestamp) {
		synchronized (this) {
			for (AlarmDescriptor descriptor : descriptors) {
				Registration registration = registrations.get(descriptor.getURI());
				if (registration != null && registration.owner != provider) {
					String message = "alarm " + descriptor.getURI() + " belongs to " + registration.owner;
					throw new IllegalArgumentException(message, new PluginNotOwnerException(message));
				}
			}
			for (AlarmDescriptor descriptor : descriptors) {
				registrations.put(descriptor.getURI(), new Registration(descriptor, provider));
				AlarmImpl status = statuses.get(descriptor.getURI());
				if (status == null) {
					statuses.put(descriptor.getURI(), new AlarmImpl(descriptor, (byte) -3, (byte) 0, timestamp));
				} else {
					status.setDescriptor(descriptor);
				}
			}
		}
		for (AlarmConsumerPlugin consumer : getConsumerPlugins()) {
			try {
				consumer.alarmsAdded(descriptors);
			} catch (Exception e) {
				log.error("addAlarmDescriptors - " + consumer, e);
			}
		}
	}

	/**
	 * Unregisters alarms of a provider (those of other owners are left). Their consumers receive
	 * them once more as non-existent (state -3).
	 */
	public void removeAlarmDescriptors(AlarmDescriptor[] descriptors, AlarmProviderPlugin provider, long timestamp) {
		List<Alarm> removed = new ArrayList<Alarm>();
		List<AlarmDescriptor> removedDescriptors = new ArrayList<AlarmDescriptor>();
		synchronized (this) {
			for (AlarmDescriptor descriptor : descriptors) {
				Registration registration = registrations.get(descriptor.getURI());
				if (registration == null || registration.owner != provider) {
					log.warn("removeAlarmDescriptors - " + provider + " does not own " + descriptor);
					continue;
				}
				registrations.remove(descriptor.getURI());
				AlarmImpl last = statuses.remove(descriptor.getURI());
				AlarmImpl gone = new AlarmImpl(registration.descriptor, last.getCurrentStates(), AlarmImpl.buildStatus((byte) -3), null, timestamp);
				gone.setGSMTimestamp(System.currentTimeMillis());
				removed.add(gone);
				removedDescriptors.add(registration.descriptor);
			}
		}
		deliver(removed);
		AlarmDescriptor[] array = removedDescriptors.toArray(new AlarmDescriptor[removedDescriptors.size()]);
		for (AlarmConsumerPlugin consumer : getConsumerPlugins()) {
			try {
				consumer.alarmsRemoved(array);
			} catch (Exception e) {
				log.error("removeAlarmDescriptors - " + consumer, e);
			}
		}
	}

	/**
	 * Takes statuses from a provider: the ones of its alarms are kept, with the operation mode kept
	 * before (the mode is the operators', not the provider's), and handed to their consumers. An
	 * acknowledge or unlatch action may concern any registered alarm.
	 * 
	 * @throws PluginNotOwnerException for the other alarms, after these were taken
	 */
	public void dispatchAlarms(Alarm[] alarms, AlarmProviderPlugin provider) throws PluginNotOwnerException {
		List<Alarm> accepted = new ArrayList<Alarm>();
		List<URI> refused = new ArrayList<URI>();
		synchronized (this) {
			for (Alarm alarm : alarms) {
				Registration registration = registrations.get(alarm.getDescriptor().getURI());
				if (registration == null || (registration.owner != provider && !isAction(alarm.getCurrentStates()))) {
					refused.add(alarm.getDescriptor().getURI());
				} else {
					accepted.add(keep(alarm, true));
				}
			}
		}
		deliver(accepted);
		if (!refused.isEmpty()) {
			throw new PluginNotOwnerException(provider + " does not own " + refused);
		}
	}

	/**
	 * Takes statuses from any source (a remote server, a client): those of registered alarms are
	 * kept as they come; all are handed to their consumers. An alarm whose states carry an
	 * operation mode alone (see OpMode) changes the mode of the kept alarm, or of every alarm
	 * under a folder for a descriptor of the scheme "folder" (folder:/path/of/the/folder).
	 */
	public void dispatchAlarms(Alarm[] alarms) {
		List<Alarm> taken = new ArrayList<Alarm>();
		synchronized (this) {
			for (Alarm alarm : alarms) {
				if ((alarm.getCurrentStates() & 0x00ffffff) == 0) {
					taken.addAll(changeMode(alarm));
				} else if (registrations.containsKey(alarm.getDescriptor().getURI())) {
					taken.add(keep(alarm, false));
				} else {
					AlarmImpl copy = AlarmUtils.copy(alarm);
					copy.setGSMTimestamp(System.currentTimeMillis());
					taken.add(copy);
				}
			}
		}
		deliver(taken);
	}

	/**
	 * Tells the consumers of all alarms that an action (a trap, a mail...) was taken for an alarm:
	 * they receive an alarm of the action's URI and name, with the alarm's states and the
	 * description as text.
	 */
	public void addActionEvent(Alarm alarm, URI action, String name, String description) {
		AlarmDescriptor source = alarm.getDescriptor();
		AlarmDescriptor descriptor = new AlarmDescriptorImpl(action, name, source.getPath(), "action", source.getURI(), source.getType());
		AlarmImpl event = new AlarmImpl(descriptor, alarm.getPreviousStates(), alarm.getCurrentStates(), alarm.getPrincipal(), System.currentTimeMillis());
		event.setText(description);
		event.setGSMTimestamp(event.getTimestamp());
		List<AlarmConsumer> consumers;
		synchronized (this) {
			consumers = new ArrayList<AlarmConsumer>(allAlarmConsumers);
		}
		// not back to the consumer that took the action while it was handed the alarm
		consumers.remove(serving.get());
		for (AlarmConsumer consumer : consumers) {
			send(consumer, new Alarm[] { event });
		}
	}

	/**
	 * @return the current statuses of the descriptors, in their order (state -3 for unknown
	 *         alarms), or of all alarms for null descriptors; with a consumer, it then receives
	 *         the statuses of these alarms (all alarms for null descriptors)
	 */
	public synchronized AlarmProducer.SubscriptionResult activateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors, Schedule schedule) {
		AlarmProducer.SubscriptionResult result = new AlarmProducer.SubscriptionResult();
		if (descriptors == null) {
			if (consumer != null) {
				allAlarmConsumers.add(consumer);
			}
			List<Alarm> all = new ArrayList<Alarm>();
			for (AlarmImpl status : statuses.values()) {
				all.add(AlarmUtils.copy(status));
			}
			result.currentStatus = all.toArray(new Alarm[all.size()]);
			return result;
		}
		if (consumer != null) {
			Set<URI> activated = subscriptions.get(consumer);
			if (activated == null) {
				activated = new HashSet<URI>();
				subscriptions.put(consumer, activated);
			}
			for (AlarmDescriptor descriptor : descriptors) {
				activated.add(descriptor.getURI());
			}
		}
		long now = System.currentTimeMillis();
		result.currentStatus = new Alarm[descriptors.length];
		for (int i = 0; i < descriptors.length; i++) {
			AlarmImpl status = statuses.get(descriptors[i].getURI());
			result.currentStatus[i] = status != null ? AlarmUtils.copy(status) : new AlarmImpl(descriptors[i], (byte) -3, (byte) -3, now);
		}
		return result;
	}

	/** Ends the consumer's subscriptions to the descriptors, or all of them for null descriptors. */
	public synchronized void deactivateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors) {
		if (consumer == null) {
			return;
		}
		if (descriptors == null) {
			allAlarmConsumers.remove(consumer);
			subscriptions.remove(consumer);
			return;
		}
		Set<URI> activated = subscriptions.get(consumer);
		if (activated != null) {
			for (AlarmDescriptor descriptor : descriptors) {
				activated.remove(descriptor.getURI());
			}
			if (activated.isEmpty()) {
				subscriptions.remove(consumer);
			}
		}
	}

	/**
	 * @return the sub-folders ({@link AlarmFolder}) and then the alarms ({@link AlarmDescriptor})
	 *         right under the folder of the alarm tree
	 */
	public synchronized Object[] getChildrenOf(AlarmFolder folder) {
		String[] path = folder.getPath();
		Set<String> folders = new LinkedHashSet<String>();
		List<Object> alarms = new ArrayList<Object>();
		for (Registration registration : registrations.values()) {
			String[] alarmPath = registration.descriptor.getPath();
			if (alarmPath == null || alarmPath.length < path.length || !Arrays.equals(path, Arrays.copyOf(alarmPath, path.length))) {
				continue;
			}
			if (alarmPath.length == path.length) {
				alarms.add(registration.descriptor);
			} else {
				folders.add(alarmPath[path.length]);
			}
		}
		List<Object> children = new ArrayList<Object>();
		for (String name : folders) {
			String[] folderPath = Arrays.copyOf(path, path.length + 1);
			folderPath[path.length] = name;
			children.add(new AlarmFolderImpl(folderPath));
		}
		children.addAll(alarms);
		return children.toArray();
	}

	// --- inner workings ---

	/**
	 * Keeps a status of a registered alarm (the lock is held). An acknowledge action (states
	 * 0x00ff0000) or an unlatch action (0x0000ff00) changes the kept status instead of replacing
	 * it. The previous states are always those kept before.
	 * 
	 * @param keepMode whether the kept operation mode stays
	 * 
	 * @return a copy of the status kept
	 */
	private Alarm keep(Alarm alarm, boolean keepMode) {
		URI uri = alarm.getDescriptor().getURI();
		AlarmImpl last = statuses.get(uri);
		int states = alarm.getCurrentStates();
		AlarmImpl kept;
		if (last != null && isAction(states)) {
			kept = AlarmUtils.copy(last);
			int status = last.getCurrentStates() & 0xff;
			int current = last.getCurrentStates();
			kept.setCurrentStates(states == 0x00ff0000 ? (current & 0xff00ffff) | (status << 16) : (current & 0xffff00ff) | (status << 8));
			kept.setTimestamp(alarm.getTimestamp());
		} else {
			kept = AlarmUtils.copy(alarm);
			if (keepMode && last != null) {
				kept.setCurrentStates((states & 0x00ffffff) | (last.getCurrentStates() & 0xff000000));
			}
			registrations.put(uri, new Registration(alarm.getDescriptor(), registrations.get(uri).owner));
		}
		if (last != null) {
			kept.setPreviousStates(last.getCurrentStates());
		}
		kept.setGSMTimestamp(System.currentTimeMillis());
		statuses.put(uri, kept);
		return AlarmUtils.copy(kept);
	}

	/** Applies a mode change to the kept alarm or the alarms of a folder (the lock is held). */
	private List<Alarm> changeMode(Alarm change) {
		URI uri = change.getDescriptor().getURI();
		List<URI> targets = new ArrayList<URI>();
		if ("folder".equals(uri.getScheme())) {
			List<String> folder = new ArrayList<String>();
			for (String element : uri.getPath().split("/")) {
				if (element.length() > 0) {
					folder.add(element);
				}
			}
			for (Registration registration : registrations.values()) {
				String[] path = registration.descriptor.getPath();
				if (path != null && path.length >= folder.size() && Arrays.asList(path).subList(0, folder.size()).equals(folder)) {
					targets.add(registration.descriptor.getURI());
				}
			}
		} else if (statuses.containsKey(uri)) {
			targets.add(uri);
		}
		List<Alarm> changed = new ArrayList<Alarm>();
		for (URI target : targets) {
			AlarmImpl last = statuses.get(target);
			AlarmImpl kept = AlarmUtils.copy(last);
			kept.setPreviousStates(last.getCurrentStates());
			kept.setCurrentStates((last.getCurrentStates() & 0x00ffffff) | (change.getCurrentStates() & 0xff000000));
			kept.setGSMTimestamp(System.currentTimeMillis());
			statuses.put(target, kept);
			changed.add(AlarmUtils.copy(kept));
		}
		return changed;
	}

	private static boolean isAction(int states) {
		return states == 0x00ff0000 || states == 0x0000ff00;
	}

	/** Hands the alarms to the consumers that activated them, outside the lock. */
	private void deliver(List<Alarm> alarms) {
		if (alarms.isEmpty()) {
			return;
		}
		Map<AlarmConsumer, List<Alarm>> deliveries = new LinkedHashMap<AlarmConsumer, List<Alarm>>();
		synchronized (this) {
			for (AlarmConsumer consumer : allAlarmConsumers) {
				deliveries.put(consumer, new ArrayList<Alarm>(alarms));
			}
			for (Map.Entry<AlarmConsumer, Set<URI>> subscription : subscriptions.entrySet()) {
				if (allAlarmConsumers.contains(subscription.getKey())) {
					continue;
				}
				List<Alarm> wanted = new ArrayList<Alarm>();
				for (Alarm alarm : alarms) {
					if (subscription.getValue().contains(alarm.getDescriptor().getURI())) {
						wanted.add(alarm);
					}
				}
				if (!wanted.isEmpty()) {
					deliveries.put(subscription.getKey(), wanted);
				}
			}
		}
		for (Map.Entry<AlarmConsumer, List<Alarm>> delivery : deliveries.entrySet()) {
			send(delivery.getKey(), delivery.getValue().toArray(new Alarm[delivery.getValue().size()]));
		}
	}

	private void send(AlarmConsumer consumer, Alarm[] alarms) {
		AlarmConsumer outer = serving.get();
		serving.set(consumer);
		try {
			consumer.dispatchAlarms(alarms);
		} catch (Exception e) {
			log.error("dispatch to " + consumer + " failed", e);
		} finally {
			serving.set(outer);
		}
	}

	private PluginHandle instantiate(PluginDescriptor descriptor, boolean isTransient) {
		String className = resolveClassName(descriptor.getClassName());
		PluginHandle running = getSingleInstance(className);
		if (running != null) {
			return running;
		}
		Plugin plugin;
		try {
			plugin = (Plugin) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Throwable t) {
			log.error("instantiatePlugin - cannot make " + className, t);
			fail(className, t);
			return null;
		}
		PluginEntry entry;
		synchronized (this) {
			running = getSingleInstance(className);
			if (running != null) {
				return running;
			}
			Integer count = instanceCounts.get(className);
			count = count == null ? 1 : count + 1;
			instanceCounts.put(className, count);
			PluginHandle handle = createPluginHandle(className, String.valueOf(count), descriptor.getDescription());
			String resourceId = className + "_" + count;
			XMLResource resource = isTransient ? new MemoryXMLResource(resourceId) : pluginStore.getResource(resourceId);
			entry = new PluginEntry(handle, plugin, resource);
			plugins.put(handle, entry);
			if (isTransient) {
				transientPlugins.add(handle);
			}
		}
		log.info("instantiatePlugin - " + entry.handle);
		try {
			if (entry.plugin.init(entry.resource, this)) {
				save(entry, isTransient);
			}
		} catch (Throwable t) {
			log.error("instantiatePlugin - init of " + entry.handle + " failed", t);
			fail(entry.handle.toString(), t);
		}
		return entry.handle;
	}

	private synchronized PluginHandle getSingleInstance(String className) {
		for (PluginEntry entry : plugins.values()) {
			if (entry.plugin instanceof SingleInstancePlugin && entry.plugin.getClass().getName().equals(className)) {
				return entry.handle;
			}
		}
		return null;
	}

	private synchronized String resolveClassName(String className) {
		for (ConfigEntry entry : configEntries) {
			if (entry.className.equals(className) || entry.alternateIds.contains(className)) {
				return entry.className;
			}
		}
		return className;
	}

	private void save(PluginEntry entry, boolean isTransient) {
		try {
			entry.plugin.save(entry.resource);
			if (!isTransient) {
				pluginStore.store(entry.resource);
			}
		} catch (Exception e) {
			log.error("save - " + entry.handle, e);
		}
	}

	private synchronized PluginEntry getEntry(PluginHandle handle) {
		return plugins.get(handle);
	}

	private synchronized List<AlarmConsumerPlugin> getConsumerPlugins() {
		List<AlarmConsumerPlugin> consumers = new ArrayList<AlarmConsumerPlugin>();
		for (PluginEntry entry : plugins.values()) {
			if (entry.plugin instanceof AlarmConsumerPlugin) {
				consumers.add((AlarmConsumerPlugin) entry.plugin);
			}
		}
		return consumers;
	}

	/** Puts the health alarm in error with the failure added to its text. */
	private void fail(String what, Throwable cause) {
		Alarm alarm;
		synchronized (this) {
			failures.put(what, String.valueOf(cause));
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> failure : failures.entrySet()) {
				text.append(text.length() == 0 ? "" : "; ").append(failure.getKey()).append(": ").append(failure.getValue());
			}
			AlarmImpl status = new AlarmImpl(health.alarmDescriptor, (byte) 0, (byte) STATUS_ERROR, System.currentTimeMillis());
			status.setText(text.toString());
			alarm = keep(status, false);
		}
		deliver(Arrays.asList(alarm));
	}

	private synchronized PluginDescriptor[] getPluginDescriptors(Class<?> kind) {
		List<PluginDescriptor> descriptors = new ArrayList<PluginDescriptor>();
		for (ConfigEntry entry : configEntries) {
			try {
				if (kind.isAssignableFrom(Class.forName(entry.className, false, getClass().getClassLoader()))) {
					descriptors.add(new PluginDescriptor(entry.className, entry.instanceName));
				}
			} catch (ClassNotFoundException | LinkageError e) {
				log.warn("plug-in class not found: " + entry.className);
			}
		}
		return descriptors.toArray(new PluginDescriptor[descriptors.size()]);
	}

	private void loadConfiguration() {
		String location = System.getProperty(CONFIG_PROPERTY, "gsmPluginManagerConfig.xml");
		try {
			InputStream in = new File(location).isFile() ? new FileInputStream(location) : GSMServer.class.getClassLoader().getResourceAsStream(location);
			if (in == null) {
				log.warn("loadConfiguration - no plug-in manager configuration " + location);
				return;
			}
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
				if (root.hasAttribute("multiGSMWrapper")) {
					multiGSMWrapperClass = root.getAttribute("multiGSMWrapper");
				}
				NodeList handles = root.getElementsByTagName("pluginHandle");
				for (int i = 0; i < handles.getLength(); i++) {
					Element handle = (Element) handles.item(i);
					List<String> alternateIds = new ArrayList<String>();
					for (String id : handle.getAttribute("alternateIds").split(",")) {
						if (id.trim().length() > 0) {
							alternateIds.add(id.trim());
						}
					}
					configEntries.add(new ConfigEntry(handle.getAttribute("className"), handle.getAttribute("instanceName"), alternateIds));
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			log.error("loadConfiguration - cannot read " + location, e);
		}
	}
}
