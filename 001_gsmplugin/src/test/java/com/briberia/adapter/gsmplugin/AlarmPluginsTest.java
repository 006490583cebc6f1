package com.briberia.adapter.gsmplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.briberia.adapter.gsmplugin.alarm.OverallAlarmCreatorPlugin;
import com.briberia.adapter.gsmplugin.alarm.OverallAlarmCreatorPluginMBean;
import com.briberia.adapter.gsmplugin.daq.EmbeddedDAQPluginMBean;
import com.briberia.adapter.gsmplugin.jmx.GSMProxyMBean;
import com.briberia.adapter.gsmplugin.jmx.JMXAlarmProviderPlugin;
import com.briberia.adapter.gsmservice.GSMServerFactory;
import com.briberia.executive.service.ServiceDefinition;
import com.briberia.executive.service.ServiceExecutive;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.plugins.providers.VirtualAlarmPluginUIFactory;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.daq.stub.FrameCardsMBean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.alarm.SubAlarmBean;
import com.briberia.monako.data.bean.alarm.VirtualAlarmBean;
import com.briberia.monako.data.bean.snmp.SnmpTrapEnabledBean;
import com.briberia.monako.data.bean.stb.StbBean;
import com.briberia.monako.generic.alarms.AlarmDispatcher;
import com.briberia.monako.generic.alarms.QueuedAlarmDispatcher;

/**
 * The alarm provider plug-ins as the executive runs them: the card stand-in, then the alarm server
 * service with the plug-ins named in its arguments, on a set-top-box frame (STB path format) whose
 * input card sits in slot 4 (STB port 0). The tests run in the order of their names.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class AlarmPluginsTest {

	static final String DAQ = "daq://127.0.0.1/master/slot";
	static final String VIDEO_LOSS = DAQ + "4/card/input1#videoLoss";
	static final String SILENCE = DAQ + "4/card/input1#audioSilence";
	static final String VIRTUAL = "briberia.monako.data.virtual-alarm://127.0.0.1/";

	@TempDir
	static Path dir;
	static ServiceExecutive executive;
	static GSMServer gsm;
	static FrameCardsMBean cards;

	@BeforeAll
	static void start() throws Exception {
		Path frame = Files.writeString(dir.resolve("frame.xml"), "<cluster host='127.0.0.1' name='Frame 127.0.0.1' equipment='Monitoring frame'>"
				+ "<frame id='master' name='Frame A'><slot hardId='4' card='input'/><slot hardId='10' card='output'/>"
				+ "<slot hardId='11' card='output' present='false'/></frame>"
				+ "<card id='output' name='Output card'><status id='temperature' name='Temperature' level='10'/></card>"
				+ "<card id='input' name='Input card'><entity id='input1' name='Input 1' path='Input 1{1}@1/'>"
				+ "<status id='videoLoss' name='Video loss' level='10'/><status id='audioSilence' name='Audio silence' level='10' onDemand='true'/>"
				+ "</entity></card></cluster>");
		System.setProperty("com.briberia.monako.daq.stub.frame", frame.toString());
		System.setProperty("com.briberia.store.directory", dir.resolve("store").toString());
		System.setProperty("com.briberia.adapter.gsmplugin.daq.util.PathFormatHandler", "1");
		List<ServiceDefinition> services = List.of(
				new ServiceDefinition("Frame cards", "com.briberia.monako.daq.stub.FrameCardsService", new String[0], new String[0], "", true),
				new ServiceDefinition("Alarm server", "com.briberia.adapter.gsmservice.EmbeddedGSMExecutiveService",
						new String[] { "JMXAlarmProviderPlugin", "OverallAlarmCreatorPlugin", "KXRouterPlugin" }, new String[0], "", true));
		executive = new ServiceExecutive(services, new ArrayList<ServiceDefinition>());
		executive.startServices("");
		gsm = GSMServerFactory.getInstance().getGSMServer();
		cards = mbean(FrameCardsMBean.MBEAN_NAME, FrameCardsMBean.class);
	}

	@AfterAll
	static void stop() {
		executive.stopServices();
	}

	static <T> T mbean(String name, Class<T> type) throws Exception {
		return JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(name), type);
	}

	/** @return the alarm of that URI as the server keeps it, null if it is not registered */
	static Alarm alarm(String uri) {
		for (Alarm alarm : gsm.activateAlarms(null, null, null).currentStatus) {
			if (alarm.getDescriptor().getURI().toString().equals(uri)) {
				return alarm;
			}
		}
		return null;
	}

	static <T> T await(Supplier<T> value, java.util.function.Predicate<T> done) throws InterruptedException {
		T last = value.get();
		for (int i = 0; i < 100 && !done.test(last); i++) {
			Thread.sleep(100);
			last = value.get();
		}
		return last;
	}

	static Alarm awaitState(String uri, int state) throws InterruptedException {
		return await(() -> alarm(uri), a -> state == -3 ? a == null : a != null && a.getState() == state);
	}

	@Test
	void cardStatusesBecomeAlarmsThatFollowTheCards() throws Exception {
		Alarm videoLoss = awaitState(VIDEO_LOSS, 10);
		assertNotNull(videoLoss);
		assertArrayEquals(new String[] { "Frame 127.0.0.1", "Slot 4 - Input card", "Input 1" }, videoLoss.getDescriptor().getPath());
		assertEquals("Video loss", videoLoss.getDescriptor().getFriendlyName(null));
		cards.setStatus(VIDEO_LOSS, 30, null);
		assertEquals(30, awaitState(VIDEO_LOSS, 30).getState());

		String spare = DAQ + "11/card#temperature";
		assertNull(alarm(spare));
		cards.insertCard(11);
		assertNotNull(awaitState(spare, 10));
		cards.removeCard(11);
		assertNull(awaitState(spare, -3), "a removed card's statuses are disabled: their alarms go");
		cards.insertCard(11);
		assertNotNull(awaitState(spare, 10), "the card inserted again gets its alarms again");

		EmbeddedDAQPluginMBean plugin = mbean(EmbeddedDAQPluginMBean.MBEAN_NAME, EmbeddedDAQPluginMBean.class);
		assertEquals(0, plugin.countAlarmCrossDifferencesWithDAQ());
		assertEquals(3000, plugin.getQueueCapacity());
		Path dump = dir.resolve("alarms.txt");
		plugin.dumpAlarmURIs(dump.toString());
		assertTrue(Files.readAllLines(dump).containsAll(List.of(VIDEO_LOSS, spare)));
	}

	@Test
	void logFlagsAndSetTopBoxNamesFollowTheStore() throws Exception {
		assertEquals(0x10, alarm(VIDEO_LOSS).getDescriptor().getType() & 0x10, "not logged without a bean");
		BeanDAO<SnmpTrapEnabledBean> flags = DAOManager.getFactory().getBeanDAO(BeanClassEnum.SNMP_TRAPENABLED);
		SnmpTrapEnabledBean flag = new SnmpTrapEnabledBean();
		flag.setUUID(URLEncoder.encode(VIDEO_LOSS.replace("127.0.0.1", "local"), StandardCharsets.UTF_8));
		flag.setLogEnabled(true);
		flags.create(flag);
		assertEquals(0, await(() -> alarm(VIDEO_LOSS).getDescriptor().getType() & 0x10, t -> t == 0));
		flags.delete(flag.getUUID());
		assertEquals(0x10, await(() -> alarm(VIDEO_LOSS).getDescriptor().getType() & 0x10, t -> t != 0));

		StbBean stb = new StbBean();
		stb.setFriendlyName("Decoder A");
		stb.setPort(0);
		DAOManager.getFactory().getBeanDAO(BeanClassEnum.STB_BEAN).create(stb);
		String[] named = { "Frame 127.0.0.1", "Slot 4 - Input card", "Input 1 - Decoder A" };
		assertArrayEquals(named, await(() -> alarm(VIDEO_LOSS).getDescriptor().getPath(), p -> Arrays.equals(p, named)));
	}

	@Test
	void alarmsPushedOverJmxFromAnotherProgram() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		LocateRegistry.createRegistry(port);
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
		JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(url, null, ManagementFactory.getPlatformMBeanServer());
		connector.start();
		QueuedAlarmDispatcher dispatcher = new QueuedAlarmDispatcher(url, JMXAlarmProviderPlugin.MBEAN_NAME, "test");
		dispatcher.start();
		try (JMXConnector client = JMXConnectorFactory.connect(url)) {
			AlarmDispatcher remote = dispatcher; // as 005's heads send
			remote.dispatch("vroom://127.0.0.1/head1#sync", "Sync", 30, "no sync", new String[] { "System", "Wall" }, "Head", "vroom://127.0.0.1/head1", 1);
			Alarm sync = awaitState("vroom://127.0.0.1/head1#sync", 30);
			assertArrayEquals(new String[] { "System", "Wall" }, sync.getDescriptor().getPath());
			assertEquals("no sync", sync.getText());
			remote.dispatch("vroom://127.0.0.1/head1#sync", 10);
			remote.dispatch("vroom://127.0.0.1/head2#sync", "lost");
			assertEquals(10, awaitState("vroom://127.0.0.1/head1#sync", 10).getState());
			assertEquals("lost", awaitState("vroom://127.0.0.1/head2#sync", 10).getText());

			GSMProxyMBean proxy = JMX.newMBeanProxy(client.getMBeanServerConnection(), new ObjectName(GSMProxyMBean.MBEAN_NAME), GSMProxyMBean.class);
			assertEquals(10, proxy.getAlarm(URI.create("vroom://127.0.0.1/head1#sync")).getState());
			assertTrue(proxy.disableAlarmGroup("/Wall"));
			assertEquals(1, (int) await(() -> alarm("vroom://127.0.0.1/head1#sync").getCurrentStates() >>> 24, m -> m == 1));
			assertTrue(proxy.enableAlarmGroup("vroom://127.0.0.1/head1#sync"));
			assertEquals(0, (int) await(() -> alarm("vroom://127.0.0.1/head1#sync").getCurrentStates() >>> 24, m -> m == 0));
			assertFalse(proxy.enableAlarmGroup("/No such folder"));

			remote.unregister("vroom://127.0.0.1/head");
			assertNull(awaitState("vroom://127.0.0.1/head1#sync", -3));
			assertNull(alarm("vroom://127.0.0.1/head2#sync"));
		} finally {
			dispatcher.stop();
			connector.stop();
		}
	}

	static VirtualAlarmBean bean(String name, String subUri, int contribution) {
		VirtualAlarmBean bean = new VirtualAlarmBean();
		bean.setFriendlyName(name);
		bean.setPath(new String[] { "Room 2" });
		bean.setStatusLogic(VirtualAlarmBean.StatusLogic.OR);
		bean.setTextLogic(VirtualAlarmBean.TextLogic.LIST_ERRORS);
		SubAlarmBean sub = new SubAlarmBean();
		sub.setUri(subUri);
		sub.setContribution(SubAlarmBean.Contribution.get(contribution));
		bean.addSubAlarm(sub);
		return bean;
	}

	@Test
	void virtualAlarmsFollowTheStoreAndTheirSubAlarms() throws Exception {
		assertNotNull(awaitState(VIRTUAL + "Room+1/Room+1+overall", 0), "the shipped bean's alarm");
		cards.setStatus(VIDEO_LOSS, 10, null);
		BeanDAO<VirtualAlarmBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.VIRTUAL_ALARM);
		VirtualAlarmBean feed = dao.create(bean("Feed", VIDEO_LOSS.replace("127.0.0.1", "local"), 20));
		VirtualAlarmBean studio = dao.create(bean("Studio", "virtualAlarm://" + feed.getUUID(), -1));
		String feedUri = VIRTUAL + "Room+2/Feed", studioUri = VIRTUAL + "Room+2/Studio", studioB = VIRTUAL + "Room+2/Studio+B";
		assertEquals(10, awaitState(studioUri, 10).getState());
		cards.setStatus(VIDEO_LOSS, 30, null);
		assertEquals("Video loss", awaitState(feedUri, 20).getText(), "errors listed, contribution 20");
		assertEquals("Feed", awaitState(studioUri, 20).getText(), "the legacy URI names the feed's alarm");

		OverallAlarmCreatorPluginMBean creator = mbean(OverallAlarmCreatorPlugin.MBEAN_NAME, OverallAlarmCreatorPluginMBean.class);
		assertEquals(20, creator.getAlarmStatus(studioUri));
		assertTrue(Arrays.asList(creator.getCreatedAlarmStrings()).containsAll(List.of(feedUri, studioUri)));
		assertEquals(VIDEO_LOSS + " : 30\n", creator.getSubAlarmStatusString(feedUri));
		creator.recreateAlarms();
		assertEquals(20, awaitState(studioUri, 20).getState(), "recreated from the beans, which stay");
		assertEquals(3, dao.getAllBeans().size());

		// a configuration by which the feed would contain itself is refused and changes nothing
		PluginHandle feedHandle = gsm.getAlarmProviderPlugin(new AlarmDescriptorImpl(URI.create(feedUri)));
		VirtualAlarmPluginUIFactory.Config looped = (VirtualAlarmPluginUIFactory.Config) gsm.getPluginConfiguration(feedHandle, null);
		looped.subAlarms = new LinkedHashMap<AlarmDescriptor, Integer>(Map.of(new AlarmDescriptorImpl(URI.create(studioUri)), 20));
		assertThrows(IllegalArgumentException.class, () -> gsm.setPluginConfiguration(feedHandle, null, looped));
		assertEquals(Set.of(VIDEO_LOSS), ((Set<?>) gsm.getPluginConfiguration(feedHandle, "subAlarms")).stream()
				.map(d -> ((AlarmDescriptor) d).getURI().toString()).collect(Collectors.toSet()));

		PluginHandle handle = gsm.getAlarmProviderPlugin(new AlarmDescriptorImpl(URI.create(studioUri)));
		VirtualAlarmPluginUIFactory.Config config = (VirtualAlarmPluginUIFactory.Config) gsm.getPluginConfiguration(handle, null);
		config.name = "Studio B";
		gsm.setPluginConfiguration(handle, null, config);
		assertEquals("Studio B", dao.retrieve(studio.getUUID()).getFriendlyName(), "save writes the bean");
		PluginHandle recreated = await(() -> gsm.getAlarmProviderPlugin(new AlarmDescriptorImpl(URI.create(studioB))), h -> h != null && !h.equals(handle));
		assertEquals(20, awaitState(studioB, 20).getState());
		assertNull(alarm(studioUri));

		feed.setFriendlyName("Feed A");
		dao.update(feed);
		assertNull(awaitState(feedUri, -3));
		assertEquals(20, awaitState(VIRTUAL + "Room+2/Feed+A", 20).getState());

		gsm.destroyPlugin(recreated);
		assertNull(alarm(studioB));
		assertFalse(dao.exists(studio.getUUID()), "destroy removes the bean");
	}

	@Test
	void onDemandSubAlarmIsAcquiredWhileAVirtualAlarmUsesIt() throws Exception {
		BeanDAO<VirtualAlarmBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.VIRTUAL_ALARM);
		Supplier<Boolean> acquired = () -> {
			try {
				return Arrays.stream(DAQManager.getDAQFactory().getDAQBridge().getActiveStatusURIs()).anyMatch(u -> u.getURIString().equals(SILENCE));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		assertFalse(acquired.get());
		VirtualAlarmBean first = dao.create(bean("Silence 1", SILENCE, 30));
		VirtualAlarmBean second = dao.create(bean("Silence 2", SILENCE, 30));
		assertNotNull(awaitState(VIRTUAL + "Room+2/Silence+2", 10));
		assertTrue(acquired.get());
		dao.delete(first.getUUID());
		assertNull(awaitState(VIRTUAL + "Room+2/Silence+1", -3));
		assertTrue(acquired.get(), "still used by the second");
		dao.delete(second.getUUID());
		assertFalse(await(acquired, a -> !a));
	}

	@Test
	void routerPluginOwnsOnlyTheRouterAlarmsOfThisFrame() throws Exception {
		PluginHandle router = gsm.getPluginHandles("com.briberia.adapter.gsmplugin.alarm.KXRouterPlugin")[0];
		String[] uris = { "agent.9000://127.0.0.1/router/level1/dest2", "agent.9000://local/router/level1/dest3",
				"agent.9000://10.1.1.9/router/level1/dest2", "agent.9000://127.0.0.1/router/level1/source2/video1", "daq://127.0.0.1/master/slot4/card#x",
				"agent.9000://127.0.0.12/router/level1/dest2" };
		AlarmDescriptor[] wanted = new AlarmDescriptor[uris.length];
		for (int i = 0; i < uris.length; i++) {
			wanted[i] = new AlarmDescriptorImpl(URI.create(uris[i]), "Router " + i, new String[] { "Routers" }, "Router", null);
		}
		gsm.setPluginConfiguration(router, null, wanted);
		assertEquals(List.of(wanted[0], wanted[1]), Arrays.asList((AlarmDescriptor[]) gsm.getPluginConfiguration(router, null)));
		assertNotNull(alarm(uris[0]));
		assertNull(alarm(uris[2]));
		assertNull(alarm(uris[3]));
	}
}
