package com.briberia.icontrol.gsm.server.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmldb.api.modules.XMLResource;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmFolderImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.PluginDescriptor;
import com.briberia.icontrol.gsm.common.PluginHandle;

/**
 * The alarm server's plug-in manager and alarm dispatch.
 */
class GSMServerTest {

	static final AlarmDescriptor CARD = new AlarmDescriptorImpl(URI.create("daq://local/slot1/card#temperature"), "Temperature", new String[] { "System", "Card" }, "card", null);
	static final AlarmDescriptor OTHER = new AlarmDescriptorImpl(URI.create("daq://local/slot2/card#fan"));

	/** A provider that registers CARD when started, stored as "&lt;provider/&gt;". */
	public static class Provider implements AlarmProviderPlugin, SingleInstancePlugin {
		GSMServer gsm;

		public boolean init(XMLResource data, GSMServer gsm) {
			this.gsm = gsm;
			gsm.addAlarmDescriptors(new AlarmDescriptor[] { CARD }, this, 1);
			return true;
		}

		public void save(XMLResource data) {
			try {
				data.setContent("<provider/>");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public void destroy(XMLResource data) {
		}

		public Object getUIFactory(String toolkit, String role, PluginHandle handle) {
			return null;
		}

		public Object getConfiguration(Object key) {
			return gsm;
		}

		public void setConfiguration(Object key, Object configuration) {
		}
	}

	/** A consumer that activates CARD and keeps what it receives. */
	public static class Consumer implements AlarmConsumerPlugin {
		final List<Alarm> received = new ArrayList<Alarm>();

		public boolean init(XMLResource data, GSMServer gsm) {
			gsm.activateAlarms(this, new AlarmDescriptor[] { CARD }, null);
			return false;
		}

		public void dispatchAlarms(Alarm[] alarms) {
			received.addAll(java.util.Arrays.asList(alarms));
		}

		public void alarmsAdded(AlarmDescriptor[] alarms) {
		}

		public void alarmsRemoved(AlarmDescriptor[] alarms) {
		}

		public void save(XMLResource data) {
		}

		public void destroy(XMLResource data) {
		}

		public Object getUIFactory(String toolkit, String role, PluginHandle handle) {
			return null;
		}

		public Object getConfiguration(Object key) {
			return received;
		}

		public void setConfiguration(Object key, Object configuration) {
		}
	}

	GSMServer gsm;

	@BeforeEach
	void start(@TempDir Path dir) throws Exception {
		Path config = dir.resolve("plugins.xml");
		Files.writeString(config, "<gsmPluginManagerConfig>"
				+ "<pluginHandle className='" + Provider.class.getName() + "' instanceName='Cards' alternateIds='stock.CardPlugin'/>"
				+ "<pluginHandle className='" + Consumer.class.getName() + "' instanceName='Log'/>"
				+ "<pluginHandle className='not.there.Plugin' instanceName='Missing'/>"
				+ "</gsmPluginManagerConfig>");
		System.setProperty(GSMServer.CONFIG_PROPERTY, config.toString());
		gsm = new GSMServer();
	}

	@AfterEach
	void stop() {
		System.clearProperty(GSMServer.CONFIG_PROPERTY);
	}

	/** Plug-ins are made by class name (or alternate id) from the configuration's descriptors, and started. */
	@Test
	void makesPluginsByClassNameFromItsConfiguration() throws Exception {
		PluginDescriptor[] providers = gsm.getAlarmProviderPluginDescriptors();
		assertEquals(1, providers.length);
		assertEquals(Provider.class.getName(), providers[0].getClassName());
		assertEquals(Consumer.class.getName(), gsm.getAlarmConsumerPluginDescriptors()[0].getClassName());

		PluginHandle handle = gsm.instantiatePlugin(new PluginDescriptor("stock.CardPlugin", "Cards"));
		assertEquals(Provider.class.getName(), handle.getClassName());
		assertSame(gsm, gsm.getPluginConfiguration(handle, null));
		assertEquals(handle, gsm.getAlarmProviderPlugin(new AlarmDescriptorImpl(CARD.getURI())));
		assertEquals(handle, gsm.instantiatePlugin(providers[0]), "a single-instance plug-in is made once");

		gsm.destroyPlugin(handle);
		assertNull(gsm.getAlarmProviderPlugin(CARD));
		assertEquals(-3, gsm.activateAlarms(null, new AlarmDescriptor[] { CARD }, null).currentStatus[0].getState());
	}

	/** Statuses of a provider reach the consumers that activated the alarm, with the kept previous status. */
	@Test
	void dispatchesToTheConsumersThatActivatedTheAlarm() throws Exception {
		PluginHandle providerHandle = gsm.instantiatePlugin(new PluginDescriptor(Provider.class.getName(), "Cards"));
		Provider provider = (Provider) gsm.getPlugin(providerHandle);
		List<?> received = (List<?>) gsm.getPluginConfiguration(gsm.instantiatePlugin(new PluginDescriptor(Consumer.class.getName(), "Log")), null);
		List<?> notActivated = (List<?>) gsm.getPluginConfiguration(gsm.instantiatePlugin(new PluginDescriptor(Consumer.class.getName(), "Log")), null);
		gsm.deactivateAlarms((Consumer) gsm.getPlugin(gsm.getPluginHandles(Consumer.class.getName())[1]), null);

		gsm.dispatchAlarms(new Alarm[] { new AlarmImpl(CARD, (byte) -3, (byte) 30, 5) }, provider);
		gsm.dispatchAlarms(new Alarm[] { new AlarmImpl(CARD, (byte) -3, (byte) 10, 6) }, provider);

		assertEquals(2, received.size());
		Alarm last = (Alarm) received.get(1);
		assertEquals(10, last.getState());
		assertEquals(30, last.getPreviousState(), "the previous status is the one the server kept");
		assertTrue(notActivated.isEmpty());
		assertArrayEquals(new Object[] { CARD }, gsm.getChildrenOf(new AlarmFolderImpl(new String[] { "System", "Card" })));
	}

	/** A provider cannot send or register alarms it does not own; actions and mode changes alter the kept status. */
	@Test
	void refusesAlarmsOfOtherOwnersAndAppliesActions() throws Exception {
		Provider provider = (Provider) gsm.getPlugin(gsm.instantiatePlugin(new PluginDescriptor(Provider.class.getName(), "Cards")));
		Provider stranger = new Provider();
		assertThrows(GSMServer.PluginNotOwnerException.class,
				() -> gsm.dispatchAlarms(new Alarm[] { new AlarmImpl(CARD, (byte) 0, (byte) 30, 5) }, stranger));
		IllegalArgumentException taken = assertThrows(IllegalArgumentException.class, () -> gsm.addAlarmDescriptors(new AlarmDescriptor[] { OTHER, CARD }, stranger, 1));
		assertTrue(taken.getCause() instanceof GSMServer.PluginNotOwnerException);
		assertEquals(-3, gsm.activateAlarms(null, new AlarmDescriptor[] { OTHER }, null).currentStatus[0].getState(), "nothing registered");

		gsm.dispatchAlarms(new Alarm[] { new AlarmImpl(CARD, (byte) 0, (byte) 30, 5) }, provider);
		AlarmImpl acknowledge = new AlarmImpl(CARD, 0, 0x00ff0000, "operator", 7);
		gsm.dispatchAlarms(new Alarm[] { acknowledge });
		Alarm kept = gsm.activateAlarms(null, new AlarmDescriptor[] { CARD }, null).currentStatus[0];
		assertEquals(30, kept.getState());
		assertEquals(30, AlarmImpl.ackPart(kept.getCurrentStates()));

		// an operation mode alone, sent for a folder, changes the mode of the alarms under it
		AlarmDescriptor folder = new AlarmDescriptorImpl(URI.create("folder:/System/Card"));
		gsm.dispatchAlarms(new Alarm[] { new AlarmImpl(folder, 0, 0x01000000, null, 8) });
		kept = gsm.activateAlarms(null, new AlarmDescriptor[] { CARD }, null).currentStatus[0];
		assertEquals(0x01000000 | (30 << 16), kept.getCurrentStates() & 0xffff0000);
		assertEquals(30, kept.getState());
	}

	/** The health alarm turns to error when a configured plug-in cannot be made. */
	@Test
	void healthAlarmReportsAPluginThatCannotBeMade() {
		AlarmDescriptor[] health = { gsm.health.alarmDescriptor };
		assertEquals(10, gsm.activateAlarms(null, health, null).currentStatus[0].getState());
		assertNull(gsm.instantiatePlugin(new PluginDescriptor("not.there.Plugin", "Missing")));
		Alarm status = gsm.activateAlarms(null, health, null).currentStatus[0];
		assertEquals(30, status.getState());
		assertTrue(status.getText().contains("not.there.Plugin"));
		assertArrayEquals(new String[] { "System", "Alarm server" }, status.getDescriptor().getPath());
	}
}
