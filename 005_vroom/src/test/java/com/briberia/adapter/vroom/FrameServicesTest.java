package com.briberia.adapter.vroom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.briberia.adapter.vroom.config.ConfigurationFacadeImpl;
import com.briberia.adapter.vroom.proxy.mbeans.EDIDDetection;
import com.briberia.adapter.vroom.proxy.mbeans.EDIDDetectionMBean;
import com.briberia.adapter.vroom.proxy.mbeans.WallControlServiceMBean;
import com.briberia.adapter.vroom.resolution.ResolutionManager;
import com.briberia.adapter.vroom.server.mbeans.RoomsManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.commons.lang.Serviceable;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.executive.FrameExecutive;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.daq.stub.FrameCardsMBean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.device.DeviceBean;
import com.briberia.monako.data.bean.equipmentlayout.DeviceModelBean;
import com.briberia.monako.data.bean.equipmentlayout.DeviceNetworkBean;
import com.briberia.monako.data.bean.equipmentlayout.LinkBean;
import com.briberia.monako.data.bean.head.ResolutionSettingsBean;
import com.briberia.store.Store;

/**
 * The frame's services started by the executive as the program starts them (the card
 * stand-in, the video-wall server, then the services manager, the card detectors, the EDID
 * detection and the wall control), on the frame's JMX port 8086 that their clients name, and a
 * device agent service of the test's own.
 */
class FrameServicesTest {

	static final String URL = "service:jmx:rmi:///jndi/rmi://127.0.0.1:8086/jmxrmi";
	static final BlockingQueue<String> AGENT = new LinkedBlockingQueue<String>();
	static final List<String> LOG = new CopyOnWriteArrayList<String>();

	/** A device agent: records what the executive asks of it. */
	public static class Agent implements Serviceable {
		private String device;

		public void start(String[] args) {
			device = Arrays.toString(args);
			AGENT.add("start " + device);
		}

		public void reload(String[] args) {
			AGENT.add("reload " + Arrays.toString(args));
		}

		public void stop() {
			AGENT.add("stop " + device);
		}
	}

	@TempDir
	static Path directory;
	static FrameExecutive executive;
	static JMXConnector connector;
	static MBeanServerConnection server;

	@BeforeAll
	static void startTheProgram() throws Exception {
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				LOG.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		System.setProperty(Store.DIRECTORY_PROPERTY, directory.resolve("store").toString());
		System.setProperty("com.briberia.executive.KXSYSTEM_PROPERTIES_FILE", directory.resolve("kxsystem.properties").toString());
		String[][] services = { { "Frame cards", "com.briberia.monako.daq.stub.FrameCardsService" },
				{ "Vroom server", "com.briberia.adapter.vroom.server.VroomServerService" },
				{ "Services manager", ServicesManager.class.getName() }, { "Card detector", CardDetector.class.getName() },
				{ "Frame card detector", FrameCardDetector.class.getName() },
				{ "EDID detection", "com.briberia.adapter.vroom.proxy.mbeans.EDIDDetection" },
				{ "Wall control", "com.briberia.adapter.vroom.proxy.mbeans.WallControlService" } };
		StringBuilder xml = new StringBuilder("<services>\n");
		for (String[] service : services) {
			xml.append("<frame name='" + service[0] + "' class='" + service[1] + "'/>\n");
		}
		xml.append("<device name='Agent' class='" + Agent.class.getName() + "' start='supportedUri=agent\\.7'/>\n</services>\n");
		System.setProperty(FrameExecutive.SERVICES_FILE, Files.writeString(directory.resolve("services.xml"), xml).toString());
		executive = FrameExecutive.getInstance();
		executive.start();
		connector = JMXConnectorFactory.connect(new javax.management.remote.JMXServiceURL(URL));
		server = connector.getMBeanServerConnection();
	}

	@AfterAll
	static void stopTheProgram() throws Exception {
		if (connector != null) {
			connector.close();
		}
		executive.stop();
		for (int head = 0; head < 4; head++) {
			new File("detectedResolutionHead" + head).delete();
		}
	}

	static <T> T proxy(String name, Class<T> type) throws Exception {
		await(() -> {
			try {
				return server.isRegistered(new ObjectName(name));
			} catch (Exception e) {
				return false;
			}
		});
		return type.cast(MBeanUtils.getMBeanProxy(server, name, type));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The answer of an MBean that may be reloading (unregistered for a moment). */
	static <T> T eventually(java.util.concurrent.Callable<T> call) {
		for (int i = 0; i < 300; i++) {
			try {
				T answer = call.call();
				if (answer != null) {
					return answer;
				}
				Thread.sleep(100);
			} catch (Exception e) {
				// reloading
			}
		}
		return null;
	}

	static String agentEvent(String prefix) throws InterruptedException {
		for (String event = AGENT.poll(30, TimeUnit.SECONDS); event != null; event = AGENT.poll(30, TimeUnit.SECONDS)) {
			if (event.startsWith(prefix)) {
				return event;
			}
		}
		return null;
	}

	/** Master chosen, a device agent planned from the store's links, started, reloaded and stopped. */
	@Test
	void servicesManagerPlansAndRunsTheAgentsThroughTheExecutive() throws Exception {
		ServicesManagerMBean manager = proxy(ServicesManagerMBean.MBEAN_NAME, ServicesManagerMBean.class);
		await(manager::isMaster);
		assertEquals(10, manager.getMasterSlot());
		assertTrue(Arrays.asList(manager.getServices()).contains("Wall control"));

		DeviceBean device = new DeviceBean();
		device.setFriendlyName("Router 7");
		DeviceModelBean model = new DeviceModelBean();
		model.setId("7");
		model.setMajorVersion("1");
		model.setMinorVersion("0");
		device.setDeviceModel(model);
		BeanDAO<DeviceBean> devices = DAOManager.getFactory().getBeanDAO(BeanClassEnum.DEVICE);
		String uuid = devices.create(device).getUUID();
		BeanDAO<DeviceNetworkBean> networks = DAOManager.getFactory().getBeanDAO(BeanClassEnum.DEVICE_NETWORK);
		DeviceNetworkBean network = networks.retrieve(DeviceNetworkBean.SINGLETON_UUID);
		LinkBean link = new LinkBean();
		link.setPortAURI("agent.7://local/" + uuid + "/port:serial");
		link.setPortBURI("daq://127.0.0.1/master/slot10/card/port:com1");
		network.setLinkBeans(new ArrayList<LinkBean>(List.of(link)));
		networks.update(network);

		String args = "[masterSlot=10, ComPort=/dev/ttyS0, Path=" + ServicesManagerMBean.MBEAN_NAME + "]";
		assertEquals("start " + args, agentEvent("start"));
		await(() -> executive.getServiceExecutive().isRunning("Agent", "agent.7://local/" + uuid, uuid));
		manager.processUpdatedEquipmentPhysicalConfiguration();
		assertEquals("reload " + args, agentEvent("reload"));

		network.setLinkBeans(new ArrayList<LinkBean>());
		networks.update(network);
		assertEquals("stop " + args, agentEvent("stop"));
	}

	/** The detectors follow the cards the stand-in plays and relay them. */
	@Test
	void cardDetectorsFollowTheSlots() throws Exception {
		FrameCardDetectorMBean detector = proxy(FrameCardDetectorMBean.MBEAN_NAME, FrameCardDetectorMBean.class);
		await(() -> "1".equals(detector.getCardId(10)) && "16".equals(detector.getCardId(1)));
		assertEquals(12, detector.getFirmwareVersion(10));
		assertEquals(3, detector.getSafemodeVersion(10));
		assertFalse(detector.isSafemodeRunning(10));
		assertFalse(detector.isCardPresent(11));
		assertEquals(-1, detector.getFirmwareVersion(11));

		FrameCardsMBean cards = proxy(FrameCardsMBean.MBEAN_NAME, FrameCardsMBean.class);
		cards.insertCard(11);
		await(() -> detector.isCardPresent(11) && LOG.contains("card added, hardSlotId : 11"));
		cards.removeCard(11);
		await(() -> !detector.isCardPresent(11) && LOG.contains("card removed, logicalSlotId : 11 , hardSlotId : 11"));

		cards.removeCard(1);
		await(() -> !detector.isCardPresent(1));
		cards.insertCard(1);
		await(() -> LOG.stream().anyMatch(line -> line.startsWith("card added. Updating config.")));
	}

	/** EDID timings matched or made into resolutions; each head's X11 settings set by UUID, name or detection. */
	@Test
	void edidDetectionAndResolutionManager() throws Exception {
		EDIDDetectionMBean edid = proxy(EDIDDetectionMBean.MBEAN_NAME, EDIDDetectionMBean.class);
		BeanDAO<ResolutionSettingsBean> resolutions = DAOManager.getFactory().getBeanDAO(BeanClassEnum.RESOLUTION);
		ResolutionSettingsBean detected = resolutions.retrieve(eventually(() -> edid.getDetectedResolutionSettingsUUID(0)));
		assertEquals("1920x1080@60Hz - Based on EDID", detected.getFriendlyName());
		assertEquals(2200, detected.getHorizontalBlankEnd());

		// interlaced 1080 lines fall back to 720p (each store change reloads the frame services, EDIDDetection too)
		proxy(FrameCardsMBean.MBEAN_NAME, FrameCardsMBean.class).setStatus("daq://127.0.0.1/master/slot10/card/edid0#interlaced", 10, "true");
		String hd720 = resolutions.getUUID("/", "1280x720 @60Hz (HDTV)");
		await(() -> hd720.equals(EDIDDetection.getLastDetectedResolutionUUID(0)));
		await(() -> hd720.equals(eventually(() -> edid.getDetectedResolutionSettingsUUID(0))));

		ResolutionManager resolution = ResolutionManager.getInstance();
		assertEquals(1280, resolution.getActiveConfig().get(0).getWidth());
		resolution.setResolutionFromFriendlyName(0, "1280x720 @50Hz (HDTV)");
		assertEquals(720, resolution.getActiveConfig().get(0).getHeight());
		assertEquals(50.0, resolution.getActiveConfig().get(0).getFrameRate());

		resolution.setAutomaticResolutionDetection(0, true);
		assertTrue(resolution.isAutomaticResolutionDetection(0));
		assertEquals(hd720, resolution.getActiveConfig().get(0).getResolutionSettings().getUUID());
		resolution.setAutomaticResolutionDetection(0, false);
		assertFalse(resolution.isAutomaticResolutionDetection(0));
		assertThrows(IllegalArgumentException.class, () -> resolution.setResolution(2, hd720));
	}

	/** The development system's wall control: system settings file, LED once all heads run, snapshot. */
	@Test
	void wallControlOfTheDevelopmentSystem() throws Exception {
		WallControlServiceMBean wall = proxy(WallControlServiceMBean.MBEAN_NAME, WallControlServiceMBean.class);
		String settings = "com.briberia.executive.systemname=WALL\ncom.briberia.executive.frameA=true\n";
		wall.updateSystemConfig(settings);
		assertEquals(settings, Files.readString(directory.resolve("kxsystem.properties")));

		wall.applicationStarted(0);
		assertFalse(LOG.stream().anyMatch(line -> line.contains("LED 2 lit in colour 1")));
		wall.applicationStarted(1);
		await(() -> LOG.stream().anyMatch(line -> line.contains("LED 2 lit in colour 1")));

		File snapshot = directory.resolve("snap shot.zip").toFile();
		wall.createDatabaseSnapshoot(snapshot.toURI().toURL());
		try (ZipFile zip = new ZipFile(snapshot)) {
			assertTrue(zip.size() > 0);
		}
		assertNotNull(wall.getResolutionFriendlyName(0));
	}

	/** The network settings client reads and sets the frame's settings through XAdmin at the frame's address. */
	@Test
	void configurationFacadeThroughXAdmin() throws Exception {
		proxy(XAdminMBean.MBEAN_NAME, XAdminMBean.class);
		ConfigurationFacadeImpl facade = new ConfigurationFacadeImpl();
		facade.init();
		try {
			await(facade::isReady);
			assertEquals("DEVFRAME", facade.getSystemName());
			facade.setSystemName("WALL2");
			assertEquals("WALL2", facade.getSystemName());
			assertThrows(Exception.class, () -> facade.setSystemName("NINECHARS"));
			facade.setNetworkGateway(" ");
			assertEquals("", facade.getNetworkGateway());
			facade.setNetworkMask("255.255.0.0");
			assertEquals("255.255.0.0", facade.getNetworkMask());
			assertTrue(facade.isChanged());
		} finally {
			facade.cleanup();
		}
	}

	/** VroomConnector reaches the server's managers; XAdmin reads the snapshot configuration through its binding. */
	@Test
	void vroomConnectorAndSnapshotBinding() throws Exception {
		proxy(RoomsManagerMBean.MBEAN_NAME, RoomsManagerMBean.class);
		assertTrue(VroomConnector.getInstance().getRoomsManager().getShortNames().size() > 0);
		assertNotNull(VroomConnector.getInstance().getLayoutManager());
		assertNotNull(VroomConnector.getInstance().getChannelManager());

		XAdminMBean xadmin = proxy(XAdminMBean.MBEAN_NAME, XAdminMBean.class);
		assertEquals("8086", xadmin.getSystemSnapshotConfig().getConfigurationItem("vroomPort").getValue());
	}
}
