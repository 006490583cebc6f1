package com.briberia.adapter.gsmservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briberia.adapter.gsmservice.core.KxVirtualAlarmURIMapping;
import com.briberia.adapter.gsmservice.util.KxDiscoveryUtil;
import com.briberia.adapter.gsmservice.util.KxDiscoveryUtilListenerInterface;
import com.briberia.adapters.inputmanager.InputManagerMBean;
import com.briberia.adapters.inputmanager.KXDestination;
import com.briberia.adapters.inputmanager.remote.InputManagerClient;
import com.briberia.commons.lang.Serviceable;
import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.common.GSMAggregator;
import com.briberia.icontrol.gsm.common.GSMDiscovery;
import com.briberia.icontrol.gsm.common.GSMServer;
import com.briberia.icontrol.gsm.common.PluginDescriptor;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.common.Schedule;
import com.briberia.icontrol.service.OverallAlarm;
import com.briberia.icontrol.service.ServiceHost;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.daq.stub.FrameCardsMBean;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.gsm.GsmConfigurationBean;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.MarshalledObject;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.entry.Name;
import net.jini.lookup.entry.UIDescriptor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The alarm server and its network service as the executive starts them (the card stand-in, the
 * server with plug-ins named in its arguments, the service wrapper with its embedded lookup), used
 * by a client through the KxGSM proxy found at jini://127.0.0.1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GsmServiceTest {

	static final String HEALTH = "gsm://local/health";
	static final String VIDEO_LOSS = "daq://127.0.0.1/master/slot1/card/input1#videoLoss";
	static final String AUDIO_SILENCE = "daq://127.0.0.1/master/slot1/card/input1#audioSilence";
	static final String TEMPERATURE = "daq://127.0.0.1/master/slot10/card#temperature";
	static final String SYNC = "daq://127.0.0.1/master/slot10/card/head1#sync";

	@TempDir
	static Path dir;
	static EmbeddedGSMServiceWrapper wrapper;
	static ServiceRegistrar registrar;
	static GSMServer gsm;
	static FrameCardsMBean cards;
	static InputManagerMBean inputs;
	static final BlockingQueue<String> vroom = new LinkedBlockingQueue<String>();

	/** A client's alarm consumer, exported as RMI clients do. */
	static class Consumer implements AlarmConsumer {
		final BlockingQueue<Alarm> got = new LinkedBlockingQueue<Alarm>();
		final AlarmConsumer stub;

		Consumer() throws Exception {
			stub = (AlarmConsumer) UnicastRemoteObject.exportObject(this, 0);
		}

		public void dispatchAlarms(Alarm[] alarms) {
			got.addAll(Arrays.asList(alarms));
		}

		/** @return the next alarm of that URI, null if none comes in time */
		Alarm next(String uri, long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			for (Alarm alarm; (alarm = got.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
				if (alarm.getDescriptor().getURI().toString().equals(uri)) {
					return alarm;
				}
			}
			return null;
		}
	}

	/** Another alarm server, found by the discovery at another address: it knows remote:// alarms. */
	static class RemoteGsm implements GSMServer {
		final List<String> calls = new ArrayList<String>();
		AlarmConsumer consumer;

		public synchronized AlarmProducer.SubscriptionResult activateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors, Schedule schedule) {
			this.consumer = consumer != null ? consumer : this.consumer;
			AlarmProducer.SubscriptionResult result = new AlarmProducer.SubscriptionResult();
			result.currentStatus = new Alarm[descriptors.length];
			for (int i = 0; i < descriptors.length; i++) {
				boolean known = descriptors[i].getURI().getScheme().equals("remote");
				result.currentStatus[i] = new AlarmImpl(descriptors[i], (byte) 10, (byte) (known ? 20 : -3), 1);
			}
			return result;
		}

		public synchronized void deactivateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors) {
			calls.add("deactivate " + Arrays.toString(descriptors));
		}

		public PluginDescriptor[] getAlarmConsumerPluginDescriptors() {
			return null;
		}

		public PluginHandle instantiatePlugin(PluginDescriptor descriptor) {
			return null;
		}

		public Object getPluginConfiguration(PluginHandle handle, Object key) {
			return null;
		}

		public void setPluginConfiguration(PluginHandle handle, Object key, Object configuration) {
		}

		public void destroyPlugin(PluginHandle handle) {
		}

		public MarshalledObject getPluginUIFactory(PluginHandle handle, String toolkit, String role) {
			return null;
		}
	}

	/** Creates the service and starts it, as the executive does. */
	static Serviceable start(String className, String... args) throws Exception {
		Serviceable service = (Serviceable) Class.forName(className).getConstructor().newInstance();
		service.start(args);
		return service;
	}

	static AlarmDescriptor[] descriptors(String... uris) {
		AlarmDescriptor[] descriptors = new AlarmDescriptor[uris.length];
		for (int i = 0; i < uris.length; i++) {
			descriptors[i] = new AlarmDescriptorImpl(URI.create(uris[i]));
		}
		return descriptors;
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeAll
	static void startTheProgram() throws Exception {
		int port = freePort();
		LocateRegistry.createRegistry(port);
		MBeanServer vroomServer = MBeanServerFactory.newMBeanServer();
		// the video-room server's alarm dispatcher records the alarms it gets
		Object dispatcher = Proxy.newProxyInstance(GsmServiceTest.class.getClassLoader(), new Class<?>[] { AlarmDispatcherMBean.class }, (proxy, method, args) -> {
			if (method.getName().equals("dispatchAlarms")) {
				Alarm alarm = ((Alarm[]) args[0])[0];
				vroom.add(alarm.getDescriptor().getURI() + " " + alarm.getState());
			}
			return null;
		});
		vroomServer.registerMBean(new StandardMBean((AlarmDispatcherMBean) dispatcher, AlarmDispatcherMBean.class), new ObjectName(AlarmDispatcherMBean.MBEAN_NAME));
		JMXServiceURL vroomUrl = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
		JMXConnectorServerFactory.newJMXConnectorServer(vroomUrl, null, vroomServer).start();

		String jini = Path.of("002_gsmservice/src/main/resources/jini").toAbsolutePath() + "/";
		System.setProperty("com.briberia.store.directory", dir.resolve("store").toString());
		System.setProperty("com.briberia.adapters.vroom.jmxurl", vroomUrl.toString());
		System.setProperty("java.security.policy", jini + "gsm.policy");
		System.setProperty("com.briberia.jini.locators", jini + "locators.lst");
		System.setProperty("lookupLogDirectory", dir.resolve("lookup").toString());
		System.setProperty("java.rmi.server.codebase", GSMServer.class.getProtectionDomain().getCodeSource().getLocation().toString());

		start("com.briberia.monako.daq.stub.FrameCardsService");
		start("com.briberia.adapters.inputmanager.InputManagerService");
		start("com.briberia.adapter.gsmservice.EmbeddedGSMExecutiveService", "JMXAlarmProviderPlugin", "EmbeddedLogPlugin", "NoSuchPlugin");
		wrapper = (EmbeddedGSMServiceWrapper) start("com.briberia.adapter.gsmservice.EmbeddedGSMServiceWrapper");

		cards = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(FrameCardsMBean.MBEAN_NAME), FrameCardsMBean.class);
		inputs = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(InputManagerMBean.MBEAN_NAME), InputManagerMBean.class);
		registrar = new LookupLocator("jini://127.0.0.1").getRegistrar();
		ServiceTemplate kxGsm = new ServiceTemplate(null, null, new Entry[] { new Name("KxGSM") });
		for (int i = 0; i < 100 && gsm == null; i++) {
			gsm = (GSMServer) registrar.lookup(kxGsm);
			Thread.sleep(100);
		}
		assertNotNull(gsm, "KxGSM registered with the embedded lookup");
	}

	@Test
	@Order(1)
	void serverStartsTheNamedPlugInsTheDaqOneAndTriesUnmatchedNamesAsConsumers() {
		com.briberia.icontrol.gsm.server.core.GSMServer server = GSMServerFactory.getInstance().getGSMServer();
		for (String type : new String[] { "com.briberia.adapter.gsmplugin.jmx.JMXAlarmProviderPlugin", "com.briberia.adapter.gsmplugin.daq.EmbeddedDAQPlugin",
				"com.briberia.adapter.gsmplugin.log.EmbeddedLogPlugin" }) {
			assertEquals(1, server.getPluginHandles(type).length, type);
		}
		assertEquals(0, server.getPluginHandles("com.briberia.adapter.gsmplugin.alarm.KXRouterPlugin").length);
	}

	@Test
	@Order(2)
	void embeddedLookupHoldsTheServiceWithItsAttributesAndItsLeaseIsRenewed() throws Exception {
		ServiceItem item = registrar.lookup(new ServiceTemplate(null, new Class[] { GSMServer.class }, null), 10).items[0];
		List<String> roles = new ArrayList<String>();
		for (Entry entry : item.attributeSets) {
			if (entry instanceof ServiceHost) {
				assertEquals("127.0.0.1", ((ServiceHost) entry).address.getHostAddress());
			} else if (entry instanceof OverallAlarm) {
				assertEquals(HEALTH, ((OverallAlarm) entry).uri.toString());
			} else if (entry instanceof UIDescriptor) {
				roles.add(((UIDescriptor) entry).role);
				assertNotNull(((UIDescriptor) entry).getUIFactory(getClass().getClassLoader()));
			}
		}
		assertEquals(4, roles.size(), roles.toString());
		assertEquals(URI.create(HEALTH), gsm.activateAlarms(null, descriptors(HEALTH), null).currentStatus[0].getDescriptor().getURI());

		// the registration lease is handed to the lease manager, to be renewed for ever
		Field leases = LeaseRenewalManager.class.getDeclaredField("leases");
		leases.setAccessible(true);
		Object entry = ((Map<?, ?>) leases.get(wrapper.leaseManager)).keySet().iterator().next();
		Field lease = entry.getClass().getDeclaredField("lease");
		lease.setAccessible(true);
		assertEquals(Long.MAX_VALUE, wrapper.leaseManager.getExpiration((Lease) lease.get(entry)));
	}

	@Test
	@Order(3)
	void subscriptionsGoToTheRouterConsumerOrTheActivationPlugsAndAnswerInTheOrderAsked() throws Exception {
		Consumer consumer = new Consumer();
		String router = "agent.9000://local/router1/level1/source3/video";
		AlarmDescriptor[] asked = descriptors(AUDIO_SILENCE, router, TEMPERATURE);
		Alarm[] statuses = gsm.activateAlarms(consumer.stub, asked, null).currentStatus;
		for (int i = 0; i < asked.length; i++) {
			assertEquals(asked[i], statuses[i].getDescriptor());
		}
		assertEquals(-4, statuses[1].getState());
		assertTrue(isAcquired(AUDIO_SILENCE));
		assertTrue(isRouted(router));

		gsm.deactivateAlarms(consumer.stub, asked);
		assertFalse(isAcquired(AUDIO_SILENCE));
		assertFalse(isRouted(router));
	}

	static boolean isAcquired(String uri) throws Exception {
		for (URINode active : DAQManager.getDAQFactory().getDAQBridge().getActiveStatusURIs()) {
			if (active.getURIString().equals(uri)) {
				return true;
			}
		}
		return false;
	}

	static boolean isRouted(String routerUri) {
		for (KXDestination destination : InputManagerClient.getInstance().getDestinations()) {
			if (routerUri.equals(destination.getRequestedRouterUri())) {
				return true;
			}
		}
		return false;
	}

	@Test
	@Order(4)
	void routerInputAlarmsAreRelayedUnderTheRequestedUriAndResetOnUnassign() throws Exception {
		Consumer consumer = new Consumer();
		String router = "agent.9000://local/router1/level1/source4/video";
		gsm.activateAlarms(consumer.stub, descriptors(router), null);
		inputs.assignInput(router, "daq://local/master/slot1/card/input1#videoLoss");
		assertEquals(10, consumer.next(router, 5000).getState());
		cards.setStatus(VIDEO_LOSS, 30, null);
		assertEquals(30, consumer.next(router, 5000).getState());

		inputs.unassignInput(router);
		Alarm reset = consumer.next(router, 5000);
		assertEquals(-4, reset.getState());
		assertEquals(-4, reset.getPreviousState());
		cards.setStatus(VIDEO_LOSS, 10, null);
		assertNull(consumer.next(router, 500), "the input is no longer relayed");
		gsm.deactivateAlarms(consumer.stub, descriptors(router));
	}

	@Test
	@Order(5)
	void anotherInputRoutedToTheSourceReplacesThePreviousOne() throws Exception {
		Consumer consumer = new Consumer();
		String router = "agent.9000://local/router1/level1/source5/video";
		gsm.activateAlarms(consumer.stub, descriptors(router), null);
		inputs.assignInput(router, "daq://local/master/slot10/card#temperature");
		inputs.assignInput(router, "daq://local/master/slot10/card/head1#sync");
		consumer.got.clear();
		cards.setStatus(TEMPERATURE, 20, null);
		cards.setStatus(SYNC, 30, null);
		assertEquals(30, consumer.next(router, 5000).getState());
		assertNull(consumer.next(router, 500), "the previous input is no longer relayed");
		gsm.deactivateAlarms(consumer.stub, descriptors(router));
	}

	@Test
	@Order(6)
	void aggregatorTriesTheLocalServerFirstThenTheOtherServers() throws Exception {
		RemoteGsm remote = new RemoteGsm();
		GSMDiscovery.getInstance().serviceAdded(new ServiceItem(new ServiceID(6, 6), remote, new Entry[0]), "127.0.0.2");
		Consumer consumer = new Consumer();
		String alarm = "remote://gsm2/alarm1";
		Alarm[] statuses = gsm.activateAlarms(consumer.stub, descriptors(HEALTH, alarm), null).currentStatus;
		assertEquals(10, statuses[0].getState());
		assertEquals(20, statuses[1].getState());
		remote.consumer.dispatchAlarms(new Alarm[] { new AlarmImpl(descriptors(alarm)[0], (byte) 20, (byte) 30, 2) });
		assertEquals(30, consumer.next(alarm, 5000).getState());

		EmbeddedGSMAggregatorMBean mbean = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(EmbeddedGSMAggregatorMBean.MBEAN_NAME),
				EmbeddedGSMAggregatorMBean.class);
		assertTrue(mbean.getStatus(alarm).contains("state=20"));
		assertTrue(mbean.getLocalStatus(alarm).contains("state=-3"));
		assertTrue(mbean.getRemoteStatus(HEALTH).contains("state=-3"));
		// a router source nobody subscribed to has its default status
		assertTrue(mbean.getLocalStatus("agent.9000://local/router1/level1/source6/video").contains("state=-4"));

		// deactivating an alarm the consumer never activated leaves the others to deactivate
		GSMAggregator.getInstance().deactivateAlarms(consumer.stub, descriptors("remote://gsm2/other", alarm));
		assertEquals("[deactivate [" + alarm + "]]", remote.calls.toString());
		GSMDiscovery.getInstance().serviceRemoved(new ServiceID(6, 6), "127.0.0.2");

		// activated twice, an alarm comes once, and not after its deactivation
		GSMAggregator.getInstance().activateAlarms(consumer.stub, descriptors(TEMPERATURE), null);
		GSMAggregator.getInstance().activateAlarms(consumer.stub, descriptors(TEMPERATURE), null);
		cards.setStatus(TEMPERATURE, 40, null);
		assertEquals(40, consumer.next(TEMPERATURE, 5000).getState());
		assertNull(consumer.next(TEMPERATURE, 500), "once, though activated twice");
		GSMAggregator.getInstance().deactivateAlarms(consumer.stub, descriptors(TEMPERATURE));
		cards.setStatus(TEMPERATURE, 10, null);
		assertNull(consumer.next(TEMPERATURE, 500));
	}

	@Test
	@Order(7)
	void dispatchedAlarmsGoToTheVideoRoomServerAndTheSqlLogPlugInIsMapped() throws Exception {
		((AlarmConsumer) gsm).dispatchAlarms(new Alarm[] { new AlarmImpl(descriptors(TEMPERATURE)[0], (byte) 0, (byte) 0x00, 3) });
		assertEquals(TEMPERATURE + " 0", vroom.poll(10, TimeUnit.SECONDS));

		String standard = "com.briberia.icontrol.gsm.server.plugins.consumers.SQLLogPlugin";
		List<String> offered = new ArrayList<String>();
		for (PluginDescriptor descriptor : gsm.getAlarmConsumerPluginDescriptors()) {
			offered.add(descriptor.getClassName());
		}
		assertTrue(offered.contains(standard));
		assertFalse(offered.contains(KxGSMService.KX_SQL_LOG_PLUGIN));
		PluginHandle handle = gsm.instantiatePlugin(new PluginDescriptor(standard, "Event and incident log"));
		assertEquals(KxGSMService.KX_SQL_LOG_PLUGIN, handle.getClassName());
		gsm.destroyPlugin(handle);
	}

	@Test
	@Order(8)
	void virtualAlarmUrisAreMappedOnActivationAndUndoneOnDeactivation() throws Exception {
		KxVirtualAlarmURIMapping.getInstance().add("0b5c2a52-virtual", URI.create(TEMPERATURE));
		Consumer consumer = new Consumer();
		AlarmDescriptor[] virtual = descriptors("virtualAlarm://0b5c2a52-virtual");
		Alarm status = gsm.activateAlarms(consumer.stub, virtual, null).currentStatus[0];
		assertEquals(TEMPERATURE, status.getDescriptor().getURI().toString());
		cards.setStatus(TEMPERATURE, 30, null);
		assertEquals(30, consumer.next(TEMPERATURE, 5000).getState());

		gsm.deactivateAlarms(consumer.stub, virtual);
		cards.setStatus(TEMPERATURE, 10, null);
		assertNull(consumer.next(TEMPERATURE, 500));
	}

	@Test
	@Order(9)
	void discoveryWritesTheGsmsOfTheStoreAndTellsTheListenersOfTheLocalOne() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		KxDiscoveryUtil.getInstance().addKxDiscoveryUtilListener(new KxDiscoveryUtilListenerInterface() {
			public void localGsmAdded(ServiceItem item, String ip) {
				events.add("added " + ip);
			}

			public void localGsmChanged(ServiceItem item, String ip) {
			}

			public void localGsmRemoved(ServiceID id, String ip) {
				events.add("removed");
			}
		});
		events.clear();
		String other = "127.0.0.1:" + freePort();
		BeanDAO<GsmConfigurationBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.GSMCONFIGURATION_BEAN);
		GsmConfigurationBean configuration = dao.retrieve(GsmConfigurationBean.SINGLETON_UUID);
		configuration.getAdditionalGsmToAggregate().add(other);
		dao.update(configuration);

		String event;
		while ((event = events.poll(15, TimeUnit.SECONDS)) != null && !event.equals("added 127.0.0.1")) {
			// the local GSM is forgotten first when it was known
		}
		assertEquals("added 127.0.0.1", event);
		List<String> lines = null;
		for (int i = 0; i < 50 && !(lines = Files.readAllLines(Path.of("ROOT", "locations.lst"))).contains(other); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of(other, "127.0.0.1"), lines);
	}
}
