package com.briberia.executive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanConnectorListener;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.management.NotificationEmitterMBeanConnector;
import com.briberia.commons.management.NotificationEmitterSupport;
import com.briberia.executive.nodedetector.MasterObserver;
import com.briberia.executive.service.ServiceExecutive;

/**
 * The executive as the program starts it, with services defined in a file, its JMX connector on
 * 127.0.0.1 at a free port (through the jmxurlprototype setting) and the shipped frame settings.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExecutiveTest {

	/** What the test services were asked to do, in order. */
	static final List<String> EVENTS = new CopyOnWriteArrayList<String>();
	static final List<String> LOG = new CopyOnWriteArrayList<String>();

	public static class Recorder implements Serviceable {
		private String name;

		public void start(String[] args) {
			name = args[0];
			EVENTS.add("start " + name);
		}

		public void reload(String[] args) {
			EVENTS.add("reload " + args[0]);
		}

		public void stop() {
			EVENTS.add("stop " + name);
		}
	}

	public static class Failing extends Recorder {
		@Override
		public void start(String[] args) {
			throw new IllegalStateException("broken");
		}
	}

	/** A management interface whose name does not end in MBean. */
	public interface Gauge {
		int getLevel();

		void raise();
	}

	public static class Meter extends NotificationEmitterSupport implements Gauge {
		public int getLevel() {
			return 42;
		}

		public void raise() {
			sendNotification(new Notification("level.raised", "Meter", 1));
		}
	}

	@TempDir
	static Path directory;
	static int port;
	static String previousPrototype;
	static FrameExecutive executive;

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		previousPrototype = System.getProperty("com.briberia.executive.jmxurlprototype");
		System.setProperty("com.briberia.executive.jmxurlprototype", "service:jmx:rmi:///jndi/rmi://@:" + port + "/jmxrmi");
		Logger logger = Logger.getLogger(ServiceExecutive.class);
		logger.setLevel(Level.INFO);
		logger.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				LOG.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		String recorder = Recorder.class.getName();
		Path definitions = Files.writeString(directory.resolve("services.xml"), "<services>\n"
				+ "<frame name='First' class='" + recorder + "' args='first'/>\n"
				+ "<frame name='Broken' class='" + Failing.class.getName() + "' args='broken'/>\n"
				+ "<frame name='Second' class='" + recorder + "' args='second'/>\n"
				+ "<frame name='Spare' class='" + recorder + "' args='spare' enabled='false'/>\n"
				+ "<device name='Agent' class='" + recorder + "' start='supportedUri=agent\\..*'/>\n</services>\n");
		executive = new FrameExecutive(definitions.toUri().toURL());
		executive.start();
	}

	@AfterAll
	static void restore() {
		executive.stop();
		if (previousPrototype != null) {
			System.setProperty("com.briberia.executive.jmxurlprototype", previousPrototype);
		}
	}

	private static JMXConnector connect() throws Exception {
		return JMXConnectorFactory.connect(MBeanUtils.getURL("127.0.0.1", String.valueOf(port)));
	}

	/** Every enabled frame service starts in order (logged), a broken one is skipped, all stop in reverse. */
	@Test
	@Order(9)
	void startsFrameServicesInOrderAndStopsThemInReverse() throws Exception {
		assertEquals(List.of("start first", "start second"), EVENTS.subList(0, 2));
		assertTrue(LOG.contains("Service started: First") && LOG.contains("Service started: Second"));
		assertFalse(executive.getServiceExecutive().isRunning("Broken", "", ""));
		assertEquals(1, executive.getDeviceServices().size());

		executive.stop();
		assertEquals(List.of("stop second", "stop first"), EVENTS.subList(EVENTS.size() - 2, EVENTS.size()));
		assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(ExecutiveManagementMBean.MBEAN_NAME)));
		assertThrows(Exception.class, ExecutiveTest::connect);
	}

	/** The management MBean over JMX at 127.0.0.1 runs a device service by name, URI and uid. */
	@Test
	@Order(1)
	void managesServicesOverJmx() throws Exception {
		try (JMXConnector connector = connect()) {
			ExecutiveManagementMBean remote = (ExecutiveManagementMBean) MBeanUtils.getMBeanProxy(
					connector.getMBeanServerConnection(), ExecutiveManagementMBean.MBEAN_NAME, ExecutiveManagementMBean.class);
			assertTrue(remote.isRunning("First", "", ""));
			assertFalse(remote.isRunning("Agent", "agent.7://x", "7"));

			remote.startService("Agent", "agent.7://x", "7", new String[] { "agent7" });
			assertTrue(remote.isRunning("Agent", "agent.7://x", "7"));
			remote.reloadService("Agent", "agent.7://x", "7", new String[] { "agent7b" });
			remote.stopService("Agent", "agent.7://x", "7");
			assertFalse(remote.isRunning("Agent", "agent.7://x", "7"));
			assertEquals(List.of("start agent7", "reload agent7b", "stop agent7"), EVENTS.subList(EVENTS.size() - 3, EVENTS.size()));

			assertThrows(ServiceException.class, () -> remote.startService("Nothing", "", "", new String[0]));
			assertThrows(ServiceException.class, () -> remote.reloadService("Agent", "agent.7://x", "7", new String[0]));
		}
	}

	/** A master observer hears of this node; slot addresses come from the settings. */
	@Test
	@Order(2)
	void tellsObserversOfTheNodeAndAnswersSlotAddresses() throws Exception {
		BlockingQueue<String> nodes = new LinkedBlockingQueue<String>();
		executive.registerMasterObserver(new MasterObserver() {
			public void addNode(InetAddress node, int logicalSlotId) {
				nodes.add(node.getHostAddress() + " " + logicalSlotId);
			}

			public void removeNode(InetAddress node, int logicalSlotId) {
			}
		});
		assertEquals("127.0.0.1 10", nodes.poll(1, TimeUnit.SECONDS));
		assertEquals(10, executive.getOurLogicalSlotId());
		assertEquals(InetAddress.getByName("127.0.0.1"), executive.getInetAddress(10));
		assertNull(executive.getInetAddress(3));
	}

	/** An object registered under a freely named emitter interface is reached remotely by a connector. */
	@Test
	@Order(3)
	void connectorReachesAnMBeanOfAnyInterfaceName() throws Exception {
		String name = "com.briberia.test:name=Meter";
		MBeanUtils.registerMBean(new Meter(), name, Gauge.class);
		BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
		NotificationEmitterMBeanConnector<Gauge> connector = new NotificationEmitterMBeanConnector<Gauge>("127.0.0.1",
				String.valueOf(port), name, Gauge.class);
		connector.addMBeanConnectorListener(new MBeanConnectorListener<Gauge>() {
			public void mbeanFound(Gauge mbean) {
				seen.add(mbean);
			}

			public void mbeanLost() {
				seen.add("lost");
			}
		});
		connector.addNotificationListener((notification, handback) -> seen.add(notification.getType()));
		connector.start();
		try {
			Gauge gauge = (Gauge) seen.poll(10, TimeUnit.SECONDS);
			assertNotNull(gauge);
			assertEquals(42, gauge.getLevel());
			gauge.raise();
			assertEquals("level.raised", seen.poll(10, TimeUnit.SECONDS));

			MBeanUtils.unregisterMBean(name);
			assertEquals("lost", seen.poll(10, TimeUnit.SECONDS));
			assertNull(connector.getMBean());
		} finally {
			connector.abort();
		}
	}

	@Test
	@Order(4)
	void registrationErrorsAreTheJmxOnes() throws Exception {
		String name = "com.briberia.test:name=Twice";
		MBeanUtils.registerMBean(new Meter(), name, Gauge.class);
		assertThrows(InstanceAlreadyExistsException.class, () -> MBeanUtils.registerMBean(new Meter(), name, Gauge.class));
		MBeanUtils.unregisterMBean(name);
		assertThrows(InstanceNotFoundException.class, () -> MBeanUtils.unregisterMBean(name));
	}

	@Test
	@Order(5)
	void proxiesOfMissingMBeansOrServersAreRefused() throws Exception {
		assertThrows(ServiceException.class, () -> MBeanUtils.getMBeanProxy(ManagementFactory.getPlatformMBeanServer(),
				"com.briberia.test:name=Absent", Gauge.class));
		int closed;
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		JMXServiceURL nowhere = MBeanUtils.getURL("127.0.0.1", String.valueOf(closed));
		assertThrows(ServiceException.class, () -> JmxConnectionManager.getInstance().getMBeanProxy(nowhere,
				ExecutiveManagementMBean.MBEAN_NAME, ExecutiveManagementMBean.class, 2000));
	}

	@Test
	@Order(6)
	void definitionsWithoutAClassAreRejected() throws Exception {
		Path definitions = Files.writeString(directory.resolve("bad.xml"), "<services><frame name='X'/></services>");
		assertThrows(ExecutiveException.class, () -> new FrameExecutive(definitions.toUri().toURL()));
	}
}
