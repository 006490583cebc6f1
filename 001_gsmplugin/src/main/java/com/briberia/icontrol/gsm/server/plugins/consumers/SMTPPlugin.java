package com.briberia.icontrol.gsm.server.plugins.consumers;

import com.briberia.common.util.XmlUtil;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.AlarmConsumerPlugin;
import com.briberia.icontrol.gsm.server.core.GSMServer;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmldb.api.modules.XMLResource;

/**
 * Mails the statuses of the alarms it is configured with to the configured recipients, through
 * the configured SMTP server. Stored as
 * <code>&lt;smtp host port from&gt;&lt;to&gt;address&lt;/to&gt;&lt;alarm uri name/&gt;&lt;/smtp&gt;</code>.
 */
public class SMTPPlugin implements AlarmConsumerPlugin {

	private static final Log log = LogFactory.getLog(SMTPPlugin.class);

	/** The mail settings and the alarms to mail. */
	public static class Config implements Serializable {
		private static final long serialVersionUID = 1L;

		public String host = "127.0.0.1";
		public int port = 25;
		public String from = "alarms@localhost";
		public String[] to = new String[0];
		public AlarmDescriptor[] alarms = new AlarmDescriptor[0];
	}

	protected GSMServer gsm;
	protected Config config;
	private ExecutorService mailer;

	/** @return true when no settings were stored (the defaults are then saved) */
	public boolean init(XMLResource persistentData, GSMServer gsm) {
		this.gsm = gsm;
		mailer = Executors.newSingleThreadExecutor();
		Config stored = null;
		try {
			if (persistentData.getContent() != null) {
				stored = readConfig((Document) persistentData.getContentAsDOM());
			}
		} catch (Exception e) {
			log.error("init - cannot read the stored settings", e);
		}
		config = stored != null ? stored : new Config();
		gsm.activateAlarms(this, config.alarms, null);
		return stored == null;
	}

	public void save(XMLResource persistentData) {
		StringBuilder xml = new StringBuilder("<smtp host=\"").append(XmlUtil.encodeXMLAttribute(config.host)).append("\" port=\"").append(config.port)
				.append("\" from=\"").append(XmlUtil.encodeXMLAttribute(config.from)).append("\">");
		for (String to : config.to) {
			xml.append("<to>").append(XmlUtil.encodeXMLAttribute(to)).append("</to>");
		}
		for (AlarmDescriptor alarm : config.alarms) {
			xml.append("<alarm uri=\"").append(XmlUtil.encodeXMLAttribute(alarm.getURI().toString())).append("\" name=\"").append(XmlUtil.encodeXMLAttribute(alarm.getFriendlyName(null)))
					.append("\"/>");
		}
		try {
			persistentData.setContent(xml.append("</smtp>").toString());
		} catch (Exception e) {
			log.error("save", e);
		}
	}

	public void destroy(XMLResource persistentData) {
		gsm.deactivateAlarms(this, null);
		mailer.shutdown();
	}

	public Object getUIFactory(String toolkit, String role, PluginHandle handle) {
		return null;
	}

	public synchronized Object getConfiguration(Object key) {
		return config;
	}

	/** Takes a {@link Config} and activates its alarms in place of the former ones. */
	public void setConfiguration(Object key, Object configuration) {
		synchronized (this) {
			gsm.deactivateAlarms(this, config.alarms);
			config = (Config) configuration;
			gsm.activateAlarms(this, config.alarms, null);
		}
		gsm.requestSave(this);
	}

	public void alarmsAdded(AlarmDescriptor[] alarms) {
	}

	public void alarmsRemoved(AlarmDescriptor[] alarms) {
	}

	/** Mails the statuses, in one message, on the mail thread. */
	public void dispatchAlarms(Alarm[] alarms) {
		final Config target;
		synchronized (this) {
			target = config;
		}
		if (target.to.length == 0 || alarms.length == 0) {
			return;
		}
		final StringBuilder body = new StringBuilder();
		for (Alarm alarm : alarms) {
			body.append(alarm.getDescriptor().getFriendlyName(null)).append(" (").append(alarm.getDescriptor().getURI()).append("): status ")
					.append(alarm.getState()).append(", was ").append(alarm.getPreviousState());
			if (alarm.getText() != null) {
				body.append(" - ").append(alarm.getText());
			}
			body.append('\n');
		}
		final String subject = alarms.length == 1 ? "Alarm " + alarms[0].getDescriptor().getFriendlyName(null) + ": status " + alarms[0].getState()
				: alarms.length + " alarms changed";
		mailer.execute(new Runnable() {
			public void run() {
				send(target, subject, body.toString());
			}
		});
	}

	private void send(Config target, String subject, String body) {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", target.host);
		properties.put("mail.smtp.port", String.valueOf(target.port));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			message.setFrom(new InternetAddress(target.from));
			for (String to : target.to) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
			}
			message.setSubject(subject);
			message.setText(body);
			Transport.send(message);
		} catch (Exception e) {
			log.error("cannot mail '" + subject + "' through " + target.host + ":" + target.port, e);
		}
	}

	private static Config readConfig(Document document) {
		Element root = document.getDocumentElement();
		Config config = new Config();
		config.host = root.getAttribute("host");
		config.port = Integer.parseInt(root.getAttribute("port"));
		config.from = root.getAttribute("from");
		NodeList to = root.getElementsByTagName("to");
		config.to = new String[to.getLength()];
		for (int i = 0; i < config.to.length; i++) {
			config.to[i] = to.item(i).getTextContent();
		}
		NodeList alarms = root.getElementsByTagName("alarm");
		List<AlarmDescriptor> list = new ArrayList<AlarmDescriptor>();
		for (int i = 0; i < alarms.getLength(); i++) {
			Element alarm = (Element) alarms.item(i);
			list.add(new AlarmDescriptorImpl(URI.create(alarm.getAttribute("uri")), alarm.getAttribute("name"), null, null, null));
		}
		config.alarms = list.toArray(new AlarmDescriptor[list.size()]);
		return config;
	}
}
