package com.briberia.icontrol.gsm.server.plugins.providers;

import com.briberia.common.util.XmlUtil;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.AlarmProviderPlugin;
import com.briberia.icontrol.gsm.server.core.GSMServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmldb.api.modules.XMLResource;

/**
 * Registers the router alarms it is configured with (an array of descriptors; stored as
 * <code>&lt;router&gt;&lt;alarm uri name/&gt;&lt;/router&gt;</code>), keeping those it owns.
 */
public class RouterPlugin implements AlarmProviderPlugin {

	private static final Log log = LogFactory.getLog(RouterPlugin.class);

	/** The URI scheme of the router agent's alarms. */
	public static final String ROUTER_SCHEME = "agent.9000";

	protected GSMServer gsm;
	private AlarmDescriptor[] alarms = new AlarmDescriptor[0];

	/** @return whether the alarm is a router alarm */
	public boolean ownsAlarm(AlarmDescriptor descriptor) {
		return ROUTER_SCHEME.equals(descriptor.getURI().getScheme());
	}

	public boolean init(XMLResource persistentData, GSMServer gsm) {
		this.gsm = gsm;
		List<AlarmDescriptor> stored = new ArrayList<AlarmDescriptor>();
		try {
			if (persistentData.getContent() != null) {
				NodeList list = ((Document) persistentData.getContentAsDOM()).getElementsByTagName("alarm");
				for (int i = 0; i < list.getLength(); i++) {
					Element alarm = (Element) list.item(i);
					stored.add(new AlarmDescriptorImpl(URI.create(alarm.getAttribute("uri")), alarm.getAttribute("name"), null, "Router", null));
				}
			}
		} catch (Exception e) {
			log.error("init - cannot read the stored alarms", e);
		}
		register(stored.toArray(new AlarmDescriptor[stored.size()]));
		return false;
	}

	public void save(XMLResource persistentData) {
		StringBuilder xml = new StringBuilder("<router>");
		for (AlarmDescriptor alarm : alarms) {
			xml.append("<alarm uri=\"").append(XmlUtil.encodeXMLAttribute(alarm.getURI().toString())).append("\" name=\"")
					.append(XmlUtil.encodeXMLAttribute(alarm.getFriendlyName(null))).append("\"/>");
		}
		try {
			persistentData.setContent(xml.append("</router>").toString());
		} catch (Exception e) {
			log.error("save", e);
		}
	}

	public void destroy(XMLResource persistentData) {
		register(new AlarmDescriptor[0]);
	}

	public Object getUIFactory(String toolkit, String role, PluginHandle handle) {
		return null;
	}

	/** @return the registered alarms */
	public synchronized Object getConfiguration(Object key) {
		return alarms.clone();
	}

	/** Takes an array of alarm descriptors in place of the registered ones. */
	public void setConfiguration(Object key, Object configuration) {
		register((AlarmDescriptor[]) configuration);
		gsm.requestSave(this);
	}

	private synchronized void register(AlarmDescriptor[] wanted) {
		long now = System.currentTimeMillis();
		if (alarms.length > 0) {
			gsm.removeAlarmDescriptors(alarms, this, now);
		}
		List<AlarmDescriptor> owned = new ArrayList<AlarmDescriptor>();
		for (AlarmDescriptor alarm : wanted) {
			if (ownsAlarm(alarm)) {
				owned.add(alarm);
			}
		}
		alarms = owned.toArray(new AlarmDescriptor[owned.size()]);
		if (alarms.length > 0) {
			gsm.addAlarmDescriptors(alarms, this, now);
		}
	}
}
