package com.briberia.adapter.gsmplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.briberia.adapter.gsmplugin.alarm.consumers.KxSMTPPlugin;
import com.briberia.adapter.gsmplugin.alarm.consumers.KxSQLLogPlugin;
import com.briberia.adapter.gsmplugin.jmx.JMXAlarmProviderPlugin;
import com.briberia.adapter.gsmservice.GSMServerFactory;
import com.briberia.executive.service.ServiceDefinition;
import com.briberia.executive.service.ServiceExecutive;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.PluginDescriptor;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.plugins.consumers.SMTPPlugin;
import com.briberia.icontrol.gsm.server.plugins.consumers.SQLLogPlugin;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.alarm.VirtualAlarmBean;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;

import stubs.smtp.SmtpSink;

/**
 * The e-mail and SQL log plug-ins as the executive starts them on the frame's master slot (slot 10
 * of frame.properties): mails go to the SMTP sink stand-in, the log to the PostgreSQL database of
 * the plug-in's default settings (.ci/run starts it). The tests run in the order of their names.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class AlarmConsumersTest {

	static final String STAMP = Long.toString(System.currentTimeMillis(), 36);

	@TempDir
	static Path dir;
	static ServiceExecutive executive;
	static GSMServer gsm;
	static SmtpSink sink;
	static AlarmDispatcherMBean jmx;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("com.briberia.store.directory", dir.toString());
		sink = new SmtpSink(0);
		List<ServiceDefinition> services = List.of(
				new ServiceDefinition("Frame cards", "com.briberia.monako.daq.stub.FrameCardsService", new String[0], new String[0], "", true),
				new ServiceDefinition("Alarm server", "com.briberia.adapter.gsmservice.EmbeddedGSMExecutiveService",
						new String[] { "JMXAlarmProviderPlugin", "OverallAlarmCreatorPlugin", "KxSMTPPlugin", "KxSQLLogPlugin" }, new String[0], "", true));
		executive = new ServiceExecutive(services, new ArrayList<ServiceDefinition>());
		executive.startServices("");
		gsm = GSMServerFactory.getInstance().getGSMServer();
		jmx = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(JMXAlarmProviderPlugin.MBEAN_NAME), AlarmDispatcherMBean.class);
	}

	@AfterAll
	static void stop() throws Exception {
		executive.stopServices();
		sink.close();
	}

	/** @return the rows logged for the URI, as "status text" */
	static List<String> logged(String uri, int count) throws Exception {
		SQLLogPlugin.Config db = new SQLLogPlugin.Config();
		List<String> rows = new ArrayList<String>();
		try (Connection connection = DriverManager.getConnection(db.url, db.user, db.password);
				PreparedStatement query = connection.prepareStatement("SELECT status, text FROM alarm_log WHERE uri = ?")) {
			query.setString(1, uri);
			for (int i = 0; i < 50 && rows.size() < count; i++, Thread.sleep(100)) {
				rows.clear();
				try (ResultSet result = query.executeQuery()) {
					while (result.next()) {
						rows.add(result.getInt(1) + " " + result.getString(2));
					}
				}
			}
		}
		return rows;
	}

	@Test
	void theMasterSlotMailsAndLogsTheAlarms() throws Exception {
		String uri = "jmx://127.0.0.1/feed" + STAMP;
		PluginHandle mailer = gsm.getPluginHandles(KxSMTPPlugin.class.getName())[0];
		SMTPPlugin.Config mail = (SMTPPlugin.Config) gsm.getPluginConfiguration(mailer, null);
		mail.port = sink.getPort();
		mail.to = new String[] { "ops@localhost" };
		mail.alarms = new AlarmDescriptor[] { new AlarmDescriptorImpl(URI.create(uri)) };
		gsm.setPluginConfiguration(mailer, null, mail);

		jmx.dispatch(uri, "Feed " + STAMP, 30, "down", new String[] { "System", "Feeds" }, "Feed", null, 1);
		List<SmtpSink.Message> mails = sink.waitForMessages(1, 10000);
		assertEquals(List.of("ops@localhost"), mails.get(0).getRecipients());
		assertTrue(mails.get(0).getData().contains("Feed " + STAMP + " (" + uri + "): status 30"), mails.get(0).getData());
		assertEquals(List.of("30 down"), logged(uri, 1));

		PluginHandle[] logs = gsm.getPluginHandles("com.briberia.icontrol.gsm.server.plugins.consumers.SQLLogPlugin");
		assertArrayEquals(gsm.getPluginHandles(KxSQLLogPlugin.class.getName()), logs, "the stock type names the KX log");
		VirtualAlarmBean room = new VirtualAlarmBean();
		room.setFriendlyName("Room " + STAMP);
		room.setPath(new String[] { "Rooms" });
		room.setStatusLogic(VirtualAlarmBean.StatusLogic.OR);
		room.setTextLogic(VirtualAlarmBean.TextLogic.NONE);
		room.setMetaDataLabel("Label " + STAMP);
		DAOManager.getFactory().getBeanDAO(BeanClassEnum.VIRTUAL_ALARM).create(room);
		SQLLogPlugin.Config db = new SQLLogPlugin.Config();
		try (Connection connection = DriverManager.getConnection(db.url, db.user, db.password);
				PreparedStatement query = connection.prepareStatement("SELECT label FROM alarm_metadata WHERE uri = ?")) {
			query.setString(1, "briberia.monako.data.virtual-alarm://127.0.0.1/Rooms/Room+" + STAMP);
			String label = null;
			for (int i = 0; i < 50 && label == null; i++, Thread.sleep(100)) {
				try (ResultSet result = query.executeQuery()) {
					label = result.next() ? result.getString(1) : null;
				}
			}
			assertEquals("Label " + STAMP, label, "the virtual alarm's metadata reach the log");
		}
	}

	@Test
	void aLogStartedOffTheMasterSlotLogsNothing() throws Exception {
		String master = System.getProperty("com.briberia.executive.MasterSlot");
		System.setProperty("com.briberia.executive.MasterSlot", "3");
		try {
			PluginHandle second = gsm.instantiatePlugin(new PluginDescriptor("com.briberia.icontrol.gsm.server.plugins.consumers.SQLLogPlugin", "Log"));
			assertEquals(KxSQLLogPlugin.class.getName(), second.getClassName());
			String uri = "jmx://127.0.0.1/other" + STAMP;
			jmx.dispatch(uri, "Other", 20, "warm", null, null, null, 1);
			assertEquals(List.of("20 warm"), logged(uri, 1), "logged by the master slot's log alone");
		} finally {
			System.setProperty("com.briberia.executive.MasterSlot", master);
		}
	}
}
