package com.briberia.adapter.gsmplugin.log;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.briberia.adapter.gsmservice.GSMServerFactory;
import com.briberia.commons.lang.Serviceable;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.GSMServer;

/**
 * The event log plug-in in the alarm server, started as the executive starts the alarm server.
 */
class EmbeddedLogPluginTest {

	/** where SAVE_DATABASE writes, relative to the working directory */
	static final File SAVED = new File("logdata0.gz");

	static GSMServer gsm;
	static PluginHandle handle;
	long now = System.currentTimeMillis();

	/** Starts the alarm server with a plug-in manager configuration of the log alone (no card alarms in the way). */
	@BeforeAll
	static void startAlarmServer() throws Exception {
		File config = File.createTempFile("gsmPluginManagerConfig", ".xml");
		config.deleteOnExit();
		Files.writeString(config.toPath(), "<gsmPluginManagerConfig><pluginHandle className='" + EmbeddedLogPlugin.class.getName() + "' instanceName='Embedded log'/></gsmPluginManagerConfig>");
		System.setProperty(GSMServer.CONFIG_PROPERTY, config.getPath());
		Serviceable service = (Serviceable) Class.forName("com.briberia.adapter.gsmservice.EmbeddedGSMExecutiveService").getConstructor().newInstance();
		service.start(new String[] { "EmbeddedLogPlugin" });
		gsm = GSMServerFactory.getInstance().getGSMServer();
		handle = gsm.getPluginHandles(EmbeddedLogPlugin.class.getName())[0];
	}

	@AfterAll
	static void removeSavedLog() {
		SAVED.delete();
	}

	@BeforeEach
	void emptyLog() throws Exception {
		gsm.setPluginConfiguration(handle, "CLEAR_DATABASE", null);
	}

	static Alarm alarm(String uri, String name, String path, int previous, int current, long timestamp) {
		String[] elements = path.split("/");
		return new AlarmImpl(new AlarmDescriptorImpl(URI.create(uri), name, elements, "card", null, 0), (byte) previous, (byte) current, timestamp);
	}

	void dispatch(Alarm... alarms) {
		gsm.dispatchAlarms(alarms);
	}

	/** @return the alarm names of the entries the query finds, oldest first */
	String[] query(String where) throws Exception {
		EmbeddedLogViewerUIFactory.Query query = new EmbeddedLogViewerUIFactory.Query();
		query.query = "SELECT * FROM events" + where;
		return names((EmbeddedLogViewerUIFactory.Result) gsm.getPluginConfiguration(handle, query));
	}

	static String[] names(EmbeddedLogViewerUIFactory.Result result) throws Exception {
		NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new GZIPInputStream(new ByteArrayInputStream(result.result))).getElementsByTagName("entry");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < entries.getLength(); i++) {
			names.add(((Element) entries.item(i)).getAttribute("alarmName"));
		}
		return names.toArray(new String[0]);
	}

	/** Dispatched alarms are kept in a ring of maximumEntries, queried, saved, read back and emptied. */
	@Test
	void keepsDispatchedAlarmsAndAnswersQueries() throws Exception {
		EmbeddedLogUIFactory.Config config = new EmbeddedLogUIFactory.Config();
		config.maximumEntries = 3;
		gsm.setPluginConfiguration(handle, null, config);
		dispatch(alarm("daq://local/slot1#fan", "Fan", "Frame/Slot 1", 10, 30, now - 4000));
		dispatch(alarm("daq://local/slot1#temp", "Temperature", "Frame/Slot 1", 10, 30, now - 3000),
				alarm("daq://local/slot2#temp", "Temperature", "Frame/Slot 2", 30, 10, now - 2000),
				alarm("daq://local/slot2#power", "Power", "Frame/Slot 2", 0, 20, now - 1000));

		assertArrayEquals(new String[] { "Temperature", "Temperature", "Power" }, query(""), "the oldest falls out of the ring");
		assertArrayEquals(new String[] { "Temperature" }, query(" WHERE timestamp>" + (now - 2500) + " and timestamp<" + (now - 1500)));
		assertArrayEquals(new String[] { "Temperature", "Power" }, query(" WHERE eventTypeID='status' and groupPath='Frame/Slot 2'"));
		assertArrayEquals(new String[] { "Power" }, query(" WHERE alarmURI='daq://local/slot2#power'"));
		assertArrayEquals(new String[] { "Temperature" }, query(" WHERE alarmName='Temperature' and (previousState & 0xff)=10 and (currentState & 0xff)=30"));

		gsm.setPluginConfiguration(handle, "SAVE_DATABASE", null);
		EmbeddedLogViewerUIFactory.Query delete = new EmbeddedLogViewerUIFactory.Query();
		delete.type = EmbeddedLogViewerUIFactory.Query.TYPE_SQL_UPDATE;
		delete.query = "DELETE FROM events";
		gsm.getPluginConfiguration(handle, delete);
		assertArrayEquals(new String[0], query(""), "DELETE empties the log");
		EmbeddedLogViewerUIFactory.Result saved = (EmbeddedLogViewerUIFactory.Result) gsm.getPluginConfiguration(handle, "READ_DATABASE");
		assertNull(saved.exception);
		assertArrayEquals(new String[] { "Temperature", "Temperature", "Power" }, names(saved), "logdata0.gz holds the log as saved");

		dispatch(alarm("daq://local/slot3#fan", "Fan", "Frame/Slot 3", 10, 20, now));
		gsm.setPluginConfiguration(handle, "CLEAR_DATABASE", null);
		assertArrayEquals(new String[0], query(""), "CLEAR_DATABASE empties the log");
	}

	/** The conditions as the viewer writes them: whole quoted values, % wildcards, IN lists, the event type, state -1. */
	@Test
	void answersTheViewersConditions() throws Exception {
		dispatch(alarm("daq://local/slot1#standby", "Standby", "Frame/Slot 1", 10, 30, now),
				alarm("daq://local/slot1#av", "Audio and video", "Frame/Slot 1", 10, -1, now),
				alarm("daq://local/slot2#temp", "Card's temperature", "Frame/Slot 2", 10, 20, now));

		assertArrayEquals(new String[] { "Standby" }, query(" WHERE alarmName='Standby'"));
		assertArrayEquals(new String[] { "Audio and video" }, query(" WHERE groupPath='Frame/Slot 1' and alarmName='Audio and video'"));
		assertArrayEquals(new String[] { "Card's temperature" }, query(" WHERE alarmName='Card''s temperature'"));
		assertArrayEquals(new String[] { "Standby", "Audio and video" }, query(" WHERE alarmURI LIKE 'daq://local/slot1%'"));
		assertArrayEquals(new String[] { "Standby", "Card's temperature" }, query(" WHERE alarmName IN('Standby','Card''s temperature')"));
		assertArrayEquals(new String[] { "Audio and video" }, query(" WHERE (currentState & 0xff)=-1"), "-1 (disabled) is a state, not 'any'");
		assertEquals(0, query(" WHERE eventTypeID='text'").length, "every entry is a status event");
	}

	/** Growing the ring keeps what it holds: new alarms take the new room first. */
	@Test
	void growingTheRingKeepsItsEntries() throws Exception {
		EmbeddedLogUIFactory.Config config = new EmbeddedLogUIFactory.Config();
		config.maximumEntries = 2;
		gsm.setPluginConfiguration(handle, null, config);
		dispatch(alarm("daq://local/a", "A", "F", 10, 20, now), alarm("daq://local/b", "B", "F", 10, 20, now));
		config = new EmbeddedLogUIFactory.Config();
		config.maximumEntries = 4;
		gsm.setPluginConfiguration(handle, null, config);
		dispatch(alarm("daq://local/c", "C", "F", 10, 20, now));
		assertArrayEquals(new String[] { "A", "B", "C" }, query(""));
	}
}
