package com.briberia.icontrol.gsm.server.plugins.providers;

import com.briberia.common.util.XmlUtil;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.MetaDataValues;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.AlarmProviderPlugin;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.core.Plugin;
import com.briberia.icontrol.gsm.server.core.VirtualAlarm;
import com.briberia.icontrol.gsm.server.plugins.consumers.SQLLogPlugin;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmldb.api.modules.XMLResource;

/**
 * Publishes one {@link VirtualAlarm}, configured with a {@link VirtualAlarmPluginUIFactory.Config}
 * and stored as
 * <code>&lt;virtualAlarm name statusLogic textLogic noLog forIncident&gt;&lt;path&gt;..&lt;/path&gt;&lt;subAlarm uri contribution/&gt;&lt;/virtualAlarm&gt;</code>.
 * Configuration keys: null for the whole Config, "subAlarms" (the set of sub-alarm descriptors)
 * and "descriptor" (the published descriptor).
 */
public class VirtualAlarmPlugin implements AlarmProviderPlugin {

	private static final Log log = LogFactory.getLog(VirtualAlarmPlugin.class);

	/** The key of the configuration read back from the stored data at start. */
	public static final String FROM_STARTUP = "FROM STARTUP";

	/** Whether a new sub-alarm is checked for containing this alarm. */
	protected static boolean CHECK_CYCLE = true;

	protected GSMServer gsm;
	protected VirtualAlarm virtualAlarm;
	/** A mode change to apply at the next configuration. */
	protected Alarm decorationValue;
	protected boolean forIncident;

	public boolean init(XMLResource persistentData, GSMServer gsm) {
		this.gsm = gsm;
		virtualAlarm = new VirtualAlarm(gsm, this);
		try {
			Object content = persistentData.getContent();
			if (content != null) {
				Node node = persistentData.getContentAsDOM();
				setConfiguration(FROM_STARTUP, readConfig(node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node));
			}
		} catch (Exception e) {
			log.error("init - cannot read the stored configuration", e);
		}
		return false;
	}

	public void save(XMLResource persistentData) {
		VirtualAlarmPluginUIFactory.Config config = (VirtualAlarmPluginUIFactory.Config) getConfiguration(null);
		if (config.name == null) {
			return;
		}
		StringBuilder xml = new StringBuilder("<virtualAlarm name=\"").append(XmlUtil.encodeXMLAttribute(config.name)).append("\" statusLogic=\"")
				.append(XmlUtil.encodeXMLAttribute(config.statusLogic)).append("\" textLogic=\"").append(XmlUtil.encodeXMLAttribute(config.textLogic)).append("\" noLog=\"")
				.append(config.noLog).append("\" forIncident=\"").append(config.forIncident).append("\">");
		for (String element : config.path == null ? new String[0] : config.path) {
			xml.append("<path>").append(XmlUtil.encodeXMLAttribute(element)).append("</path>");
		}
		for (Map.Entry<AlarmDescriptor, Integer> sub : config.subAlarms.entrySet()) {
			xml.append("<subAlarm uri=\"").append(XmlUtil.encodeXMLAttribute(sub.getKey().getURI().toString())).append("\" contribution=\"").append(sub.getValue())
					.append("\"/>");
		}
		try {
			persistentData.setContent(xml.append("</virtualAlarm>").toString());
		} catch (Exception e) {
			log.error("save", e);
		}
	}

	public void destroy(XMLResource persistentData) {
		unregisterAlarms();
	}

	public Object getUIFactory(String toolkit, String role, PluginHandle handle) {
		return null;
	}

	public synchronized Object getConfiguration(Object key) {
		if ("subAlarms".equals(key)) {
			synchronized (virtualAlarm.getSubAlarms()) {
				return new HashSet<AlarmDescriptor>(virtualAlarm.getSubAlarms().keySet());
			}
		}
		AlarmDescriptor descriptor = virtualAlarm.getAlarmDescriptor();
		if ("descriptor".equals(key)) {
			return descriptor;
		}
		VirtualAlarmPluginUIFactory.Config config = new VirtualAlarmPluginUIFactory.Config();
		if (descriptor != null) {
			config.name = descriptor.getFriendlyName(null);
			config.path = descriptor.getPath();
			config.noLog = (descriptor.getType() & 0x10) != 0;
		}
		config.statusLogic = virtualAlarm.statusLogic;
		config.textLogic = virtualAlarm.textLogic;
		config.forIncident = forIncident;
		config.subAlarms = new LinkedHashMap<AlarmDescriptor, Integer>();
		synchronized (virtualAlarm.getSubAlarms()) {
			for (Map.Entry<AlarmDescriptor, VirtualAlarm.SubAlarm> sub : virtualAlarm.getSubAlarms().entrySet()) {
				config.subAlarms.put(sub.getKey(), (int) sub.getValue().getContributedStatus());
			}
		}
		config.metaDataValues = virtualAlarm.getMetadata();
		return config;
	}

	/**
	 * Takes a Config: the logic, the published descriptor (named by the path and name), the
	 * metadata and the sub-alarms; it is saved unless the key is {@link #FROM_STARTUP} or
	 * "NO_SAVE".
	 */
	public void setConfiguration(Object key, Object configuration) {
		VirtualAlarmPluginUIFactory.Config config = (VirtualAlarmPluginUIFactory.Config) configuration;
		synchronized (this) {
			int type = ("null".equals(config.textLogic) ? 1 : 5) | (config.noLog ? 0x10 : 0) | (config.forIncident ? 0x20 : 0);
			AlarmDescriptor descriptor = new AlarmDescriptorImpl(encodeURI(config.path, config.name), config.name, config.path, "Virtual alarm", null, type);
			// The sub-alarms are checked before anything changes, so a refused configuration leaves
			// the alarm as it was.
			AlarmDescriptor[] subs = config.subAlarms.keySet().toArray(new AlarmDescriptor[config.subAlarms.size()]);
			byte[] contributions = new byte[subs.length];
			for (int i = 0; i < subs.length; i++) {
				contributions[i] = config.subAlarms.get(subs[i]).byteValue();
				if (CHECK_CYCLE && contributions[i] != -1) {
					checkCycle(subs[i], descriptor, key);
				}
			}
			virtualAlarm.statusLogic = config.statusLogic;
			virtualAlarm.textLogic = config.textLogic;
			forIncident = config.forIncident;
			List<AlarmDescriptor> gone = new ArrayList<AlarmDescriptor>((Set<AlarmDescriptor>) getConfiguration("subAlarms"));
			gone.removeAll(config.subAlarms.keySet());
			if (!gone.isEmpty()) {
				virtualAlarm.removeSubAlarms(gone.toArray(new AlarmDescriptor[gone.size()]));
			}
			if (!descriptor.equals(virtualAlarm.getAlarmDescriptor())) {
				virtualAlarm.retire();
				virtualAlarm.setAlarmDescriptor(descriptor);
				virtualAlarm.publish();
			} else {
				virtualAlarm.setAlarmDescriptor(descriptor);
			}
			initMetadata(config.metaDataValues);
			virtualAlarm.addSubAlarms(subs, contributions);
		}
		if (key != FROM_STARTUP && !"NO_SAVE".equals(key)) {
			gsm.requestSave(this);
		}
	}

	/** Hands the alarm's metadata to the running SQL log plug-ins. */
	protected void pushMetaDataToLogPlugin() {
		AlarmDescriptor descriptor = virtualAlarm.getAlarmDescriptor();
		PluginHandle own = descriptor == null ? null : gsm.getAlarmProviderPlugin(descriptor);
		for (PluginHandle handle : gsm.getPluginHandles(SQLLogPlugin.class.getName())) {
			Plugin plugin = gsm.getPlugin(handle);
			if (plugin instanceof SQLLogPlugin) {
				((SQLLogPlugin) plugin).pluginReady(this, own, virtualAlarm.getMetadata());
			}
		}
	}

	/** Takes the metadata, none for null. */
	protected void initMetadata(MetaDataValues values) {
		virtualAlarm.setMetadata(values != null ? values : new MetaDataValues(null, null, null, null, null, null, null, null, null, null, null));
	}

	/**
	 * @throws IllegalArgumentException when the sub-alarm is this alarm or a virtual alarm that
	 *             contains it, directly or not
	 */
	protected void checkCycle(AlarmDescriptor sub, AlarmDescriptor self, Object key) {
		if (reaches(sub, self, new HashSet<AlarmDescriptor>())) {
			throw new IllegalArgumentException("virtual alarm " + self.getURI() + " would contain itself through " + sub.getURI());
		}
	}

	/** Ends the sub-alarm activations and unregisters the alarm. */
	protected void unregisterAlarms() {
		virtualAlarm.unregister();
	}

	private boolean reaches(AlarmDescriptor from, AlarmDescriptor target, Set<AlarmDescriptor> seen) {
		if (from.equals(target)) {
			return true;
		}
		PluginHandle handle = seen.add(from) ? gsm.getAlarmProviderPlugin(from) : null;
		if (handle == null) {
			return false;
		}
		try {
			Object subs = gsm.getPluginConfiguration(handle, "subAlarms");
			if (subs instanceof Set) {
				for (Object sub : (Set<?>) subs) {
					if (reaches((AlarmDescriptor) sub, target, seen)) {
						return true;
					}
				}
			}
		} catch (RemoteException e) {
			log.error("checkCycle - " + handle, e);
		}
		return false;
	}

	private static VirtualAlarmPluginUIFactory.Config readConfig(Element root) {
		VirtualAlarmPluginUIFactory.Config config = new VirtualAlarmPluginUIFactory.Config();
		config.name = root.getAttribute("name");
		config.statusLogic = root.getAttribute("statusLogic");
		config.textLogic = root.getAttribute("textLogic");
		config.noLog = Boolean.parseBoolean(root.getAttribute("noLog"));
		config.forIncident = Boolean.parseBoolean(root.getAttribute("forIncident"));
		NodeList path = root.getElementsByTagName("path");
		config.path = new String[path.getLength()];
		for (int i = 0; i < config.path.length; i++) {
			config.path[i] = path.item(i).getTextContent();
		}
		config.subAlarms = new LinkedHashMap<AlarmDescriptor, Integer>();
		NodeList subs = root.getElementsByTagName("subAlarm");
		for (int i = 0; i < subs.getLength(); i++) {
			Element sub = (Element) subs.item(i);
			config.subAlarms.put(new AlarmDescriptorImpl(URI.create(sub.getAttribute("uri"))), Integer.valueOf(sub.getAttribute("contribution")));
		}
		return config;
	}

	/** @return virtual://local/path/name, each part URL-encoded */
	private static URI encodeURI(String[] path, String name) {
		StringBuilder uri = new StringBuilder("virtual://local");
		for (String element : path == null ? new String[0] : path) {
			uri.append('/').append(URLEncoder.encode(element, StandardCharsets.UTF_8));
		}
		return URI.create(uri.append('/').append(URLEncoder.encode(name, StandardCharsets.UTF_8)).toString());
	}
}
