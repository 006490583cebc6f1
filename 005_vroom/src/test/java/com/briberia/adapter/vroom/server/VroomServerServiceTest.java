package com.briberia.adapter.vroom.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briberia.adapter.gsmplugin.jmx.JMXAlarmProviderPlugin;
import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.IPv4Address;
import com.briberia.adapter.vroom.data.LayoutNode;
import com.briberia.adapter.vroom.data.NTPConfigBean;
import com.briberia.adapter.vroom.data.NetworkConfigBean;
import com.briberia.adapter.vroom.headstub.HeadStandIn;
import com.briberia.adapter.vroom.message.Result;
import com.briberia.adapter.vroom.message.ToggleAspectRatio;
import com.briberia.adapter.vroom.message.UnlatchAllMessage;
import com.briberia.adapter.vroom.proxy.FullscreenZoneInfo;
import com.briberia.adapter.vroom.server.mbeans.ChannelManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.DashBoardManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.FederationServerMBean;
import com.briberia.adapter.vroom.server.mbeans.HeadsManager;
import com.briberia.adapter.vroom.server.mbeans.HeadsManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.LayoutManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.RoomsManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.commons.lang.FrameSettings;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.executive.service.ServiceDefinition;
import com.briberia.executive.service.ServiceExecutive;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.daq.spi.DAQManagementMBean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.federation.FederationBean;
import com.briberia.monako.data.bean.federation.FrameBean;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.room.RoomBean;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;
import com.briberia.monako.generic.calibration.CalibrationDispatcherMBean;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The video-wall server as the executive starts it (the store, then VroomServerService),
 * on a card driving a wall (the shipped frame settings) with the shipped store, and two display heads of the
 * head stand-in in this JVM. The other programs' parts are reached as in the program, over JMX:
 * this frame is 127.0.0.59 with its executive's JMX connector at :8086 (a loopback address of its
 * own, so that a program running here is not reached), the heads' connectors and event ports are
 * free ports given through com.briberia.adapters.vroom.jmxurlhead&lt;n&gt; and eventporthead&lt;n&gt;.
 * The heads' GSM alarm plugin and DAQ management, which live in the head's program, are recorders.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VroomServerServiceTest {

	static final String FRAME_IP = "127.0.0.59";
	static final String FRAME = "DEVFRAME";
	static final String ROOM = "6f1c2a10-0000-4000-8000-000000000001";
	static final String LAYOUT_URL = "http://" + FRAME_IP + "/store/LAYOUT/6f1c2a10-0000-4000-8000-000000000002";
	static final String ZONE = "6f1c2a10-0000-4000-8000-000000000031";
	static final String CAMERA_1 = "briberia.monako.data.channel://DEVFRAME/6f1c2a10-0000-4000-8000-000000000011";
	static final String CAMERA_2 = "briberia.monako.data.channel://DEVFRAME/6f1c2a10-0000-4000-8000-000000000012";
	static final File DIR;
	/** The MBeans of the server on a card with heads. */
	static final String[] MBEANS = { FederationServerMBean.MBEAN_NAME, LayoutManagerMBean.MBEAN_NAME, ChannelManagerMBean.MBEAN_NAME,
			CalibrationDispatcherMBean.MBEAN_NAME, AlarmDispatcherMBean.MBEAN_NAME, RoomsManagerMBean.MBEAN_NAME, XAdminMBean.MBEAN_NAME,
			DashBoardManagerMBean.MBEAN_NAME, HeadsManagerMBean.MBEAN_NAME };

	static {
		try {
			DIR = Files.createTempDirectory("vroom-server").toFile();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("com.briberia.commons.lang.NativeInfo.frameIPAddress", FRAME_IP);
		System.setProperty("com.briberia.executive.localaddress", FRAME_IP);
		System.setProperty("com.briberia.executive.machine.inetaddress", FRAME_IP);
		System.setProperty("com.briberia.executive.IPAddress.slot.10", FRAME_IP);
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		System.setProperty("com.briberia.store.directory", new File(DIR, "store").getPath());
		System.setProperty("com.briberia.executive.KXSYSTEM_PROPERTIES_FILE", new File(DIR, "kxsystem.properties").getPath());
	}

	/** A head stand-in that also notes what it is asked. */
	public static class Head extends HeadStandIn {
		final List<String> calls = new CopyOnWriteArrayList<String>();

		Head(int number) {
			super(number);
		}

		@Override
		public void loadHeadLayout(String layoutUrl) {
			super.loadHeadLayout(layoutUrl);
			calls.add("layout " + layoutUrl);
		}

		@Override
		public void processKeyEvent(int key, byte modifier) {
			calls.add("key " + key + " " + modifier);
		}

		@Override
		public void processCharEvent(char typed) {
			calls.add("char " + typed);
		}

		@Override
		public boolean setVideoBorderColor(String monitor, Color color) {
			boolean shown = super.setVideoBorderColor(monitor, color);
			calls.add("border " + monitor + " " + Integer.toHexString(color.getRGB()));
			return shown;
		}

		@Override
		public void showFullscreen(FullscreenZoneInfo zone, URL layout, URI source) {
			calls.add("fullscreen " + zone.getZoneUUID() + " " + source);
		}

		@Override
		public void hideFullscreen(String zone) {
			calls.add("hide " + zone);
		}

		@Override
		public void hideDashBoard() {
			calls.add("dashboard");
		}

		@Override
		public void resetJmxConnection() {
			calls.add("reset");
		}
	}

	/** The heads' GSM plugin (JMXAlarmProviderPlugin) and DAQ management: they note the calls. */
	public static class HeadPlugins implements AlarmDispatcherMBean, DAQManagementMBean {
		final List<String> calls = new CopyOnWriteArrayList<String>();

		public void dispatch(String uri, String name, int status, String text, String[] path, String deviceClass, String deviceURI, int type) {
			calls.add("alarm " + uri + " " + status + " " + text + " " + name);
		}

		public void dispatch(String uri, int status, String text) {
			calls.add("alarm " + uri + " " + status + " " + text);
		}

		public void dispatch(String uri, int status) {
			calls.add("state " + uri + " " + status);
		}

		public void dispatch(String uri, String text) {
			calls.add("text " + uri + " " + text);
		}

		public void unregister(String baseURI) {
			calls.add("unregister " + baseURI);
		}

		public void dispatchAlarms(Alarm[] alarms) {
			calls.add("alarms " + alarms.length);
		}

		public void setCalibration(String uid, double value, String unit) {
			calls.add("calibration " + uid + " " + value + " " + unit);
		}

		public void poke() {
		}
	}

	static final Head[] heads = new Head[2];
	static final HeadPlugins plugins = new HeadPlugins();
	static Registry registry;
	static JMXConnectorServer connectorServer;
	static ServiceExecutive executive;
	static JMXConnector client;
	static MBeanServerConnection frame;

	@BeforeAll
	static void start() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the heads need an X display");
		FrameSettings.load();
		// the heads' and the federation's address: this frame's
		FederationBean federation = DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN)
				.retrieve(FederationBean.SINGLETON_UUID);
		federation.getFrames().get(0).setIpAddress(FRAME_IP);
		DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN).update(federation);
		// the executive's JMX connector, on this frame's address
		RMIServerSocketFactory frameSockets = port -> new ServerSocket(port, 0, InetAddress.getByName(FRAME_IP));
		RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		try {
			registry = LocateRegistry.createRegistry(8086, null, frameSockets);
		} catch (ExportException e) {
			Assumptions.abort("a program here holds port 8086 on every address: " + e.getMessage());
		}
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(MBeanUtils.getURL(FRAME_IP, "8086"),
				Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback),
				ManagementFactory.getPlatformMBeanServer());
		connectorServer.start();
		MBeanUtils.registerMBean(plugins, JMXAlarmProviderPlugin.MBEAN_NAME, AlarmDispatcherMBean.class);
		MBeanUtils.registerMBean(plugins, DAQManagementMBean.MBEAN_NAME, DAQManagementMBean.class);
		for (int n = 0; n < heads.length; n++) {
			int jmxPort = freePort();
			int eventPort = freePort();
			System.setProperty("com.briberia.adapters.vroom.jmxurlhead" + n, "service:jmx:rmi://%/jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi");
			System.setProperty("com.briberia.adapters.vroom.eventporthead" + n, String.valueOf(eventPort));
			heads[n] = new Head(n);
			heads[n].start(jmxPort, eventPort);
		}
		executive = new ServiceExecutive(Arrays.asList(
				new ServiceDefinition("Store", "com.briberia.store.service.StoreService", new String[0], new String[0], "", true),
				new ServiceDefinition("Vroom server", VroomServerService.class.getName(), new String[0], new String[0], "", true)),
				new ArrayList<ServiceDefinition>());
		executive.startService("Store", "", "");
		executive.startService("Vroom server", "", "");
		assertTrue(executive.isRunning("Vroom server", "", ""));
		client = JMXConnectorFactory.connect(MBeanUtils.getURL(FRAME_IP, "8086"));
		frame = client.getMBeanServerConnection();
		awaitHeads();
	}

	@AfterAll
	static void stop() throws Exception {
		if (client != null) {
			client.close();
			// ends the heads' event senders
			HeadsManager.getInstance().removeAllHeads();
		}
		for (Head head : heads) {
			if (head != null) {
				head.stop();
			}
		}
		if (connectorServer != null) {
			connectorServer.stop();
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void await(BooleanSupplier condition, String what) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
		}
	}

	/** Waits until both heads are connected to the server. */
	static void awaitHeads() throws InterruptedException {
		await(() -> HeadsManager.getInstance().getHeadConnections().size() == 2
				&& HeadsManager.getInstance().getHeadConnections().stream().allMatch(c -> c.getHeadProxyMBean() != null), "the heads");
	}

	static <T> T mbean(String name, Class<T> type) throws Exception {
		return JMX.newMBeanProxy(frame, new ObjectName(name), type);
	}

	static Vroom vroom() {
		return VroomFactory.getInstance().getVroomManager();
	}

	@Test
	@Order(1)
	void startLoadsTheRoomsConnectsTheHeadsAndRegistersTheMBeans() throws Exception {
		for (String name : MBEANS) {
			assertTrue(frame.isRegistered(new ObjectName(name)), name);
		}
		assertEquals("com.briberia.adapter.vroom.server.mbeans.VroomAlarmDispatcher",
				frame.getMBeanInfo(new ObjectName(AlarmDispatcherMBean.MBEAN_NAME)).getClassName());
		assertEquals(2, vroom().getRoom(ROOM).getHeads().size());
		assertEquals(1000, vroom().getHeadConnection(1000, FRAME).getLayerHead().getHeadId().intValue());
		assertEquals(1, vroom().getHeadConnection(1001, null).getHeadProxyMBean().getHeadInfo().getHeadNumber());
	}

	@Test
	@Order(2)
	void mouseKeyAndCharInputReachTheHeads() throws Exception {
		List<HeadBean> displays = vroom().getRoom(ROOM).getHeads();
		vroom().sendMouseEvent(10, 20, 0, 4242, displays.get(0));
		vroom().sendKeyEvent(KeyEvent.VK_A, (byte) 2, displays.get(0));
		vroom().sendCharEvent('b', displays.get(1));
		await(() -> heads[0].getLastUserHash() == 4242 && heads[0].calls.contains("key 65 2") && heads[1].calls.contains("char b"), "the input");
		assertEquals(10, heads[0].getPosition(4242).getX());
		assertEquals(20, heads[0].getPosition(4242).getY());
		assertNull(heads[1].getPosition(4242));
		assertFalse(heads[1].calls.contains("key 65 2"));
	}

	@Test
	@Order(3)
	void roomsAreFoundByShortNameAndPushedToTheHeadsOnReload() throws Exception {
		RoomsManagerMBean rooms = mbean(RoomsManagerMBean.MBEAN_NAME, RoomsManagerMBean.class);
		assertArrayEquals(new String[] { "Room 1" }, vroom().getRoomsShortNames());
		assertEquals(ROOM, rooms.lookupRoomUuidByShortName("Room 1"));
		assertEquals(ROOM, vroom().lookupRoomByShortName("Room 1").getUUID());
		assertNull(rooms.lookupRoomUuidByShortName("Room 2"));
		rooms.updateRoomsList();
		await(() -> heads[0].getRoomBean() != null && heads[1].getRoomBean() != null, "the room on the heads");
		assertEquals("Room 1", heads[1].getRoomBean().getFriendlyName());
	}

	@Test
	@Order(4)
	void layoutsAreLoadedOnTheRoomOrOneHeadAndTheCurrentOneIsKept() throws Exception {
		LayoutManagerMBean layouts = mbean(LayoutManagerMBean.MBEAN_NAME, LayoutManagerMBean.class);
		List<Object> changes = new CopyOnWriteArrayList<Object>();
		frame.addNotificationListener(new ObjectName(LayoutManagerMBean.MBEAN_NAME),
				(notification, handback) -> changes.add(notification.getType() + " " + notification.getMessage() + " " + notification.getUserData()), null, null);
		assertArrayEquals(new String[] { "/" + ROOM + "/Layout 1" }, layouts.getLayoutList(ROOM));
		LayoutNode roomFolder = layouts.getLayoutDescriptors().getFolderChild(ROOM);
		assertEquals("Layout 1", roomFolder.getChildren()[0].getFriendlyName());
		assertArrayEquals(new String[] { "Left display/One camera" }, layouts.getFullScreenLayoutListFromRoom(ROOM));

		// the current layout reaches every frame of the federation through its layout manager
		await(() -> com.briberia.adapter.vroom.server.mbeans.FederationServer.getInstance().getRemoteLayoutManagerMBean(FRAME) != null, "the federation");
		layouts.loadLayoutByName(ROOM + "/Layout 1", ROOM);
		assertEquals(CAMERA_1, heads[0].getChannelUri("monitor1"));
		assertEquals(CAMERA_2, heads[1].getChannelUri("monitor1"));
		assertEquals(LAYOUT_URL, layouts.getCurrentLayoutUrl(ROOM));
		assertEquals("/" + ROOM + "/Layout 1", layouts.getCurrentLayoutName(ROOM));
		await(() -> changes.contains("layoutNameChanged " + ROOM + " " + LAYOUT_URL), "layoutNameChanged");

		heads[0].calls.clear();
		heads[1].calls.clear();
		layouts.loadLayout(LAYOUT_URL, ROOM, 1001, FRAME);
		assertEquals(Arrays.asList("layout " + LAYOUT_URL), heads[1].calls);
		assertTrue(heads[0].calls.isEmpty());
		changes.clear();
		layouts.saveLayout(LAYOUT_URL, ROOM);
		await(() -> changes.size() == 1, "the saved layout's notification");
	}

	@Test
	@Order(5)
	void fullscreensMessagesAndBorderColoursGoToTheHeads() throws Exception {
		LayoutManagerMBean layouts = mbean(LayoutManagerMBean.MBEAN_NAME, LayoutManagerMBean.class);
		// the zone "Left display" covers the first display only
		assertEquals(ZONE, layouts.showFullscreen("admin", new URI(CAMERA_2), ROOM));
		assertTrue(heads[0].calls.contains("fullscreen " + ZONE + " " + CAMERA_2));
		assertEquals("/" + ZONE + "/One camera", layouts.getCurrentFullScreenLayoutName(ROOM, ZONE));
		layouts.hideFullscreen(ZONE, ROOM);
		assertTrue(heads[0].calls.contains("hide " + ZONE));
		assertFalse(heads[1].calls.stream().anyMatch(call -> call.startsWith("fullscreen") || call.startsWith("hide")));

		Result one = layouts.dispatchMessageToHead(new UnlatchAllMessage(), 1001, FRAME);
		assertEquals(1001, one.getSourceHeadId());
		assertEquals(FRAME, one.getSourceFrameName());
		assertEquals(2, layouts.dispatchMessageToRoom(new ToggleAspectRatio("monitor1"), ROOM).size());
		assertTrue(layouts.dispatchMessageToRoom(new ToggleAspectRatio("monitor9"), ROOM).isEmpty());
		assertEquals(2, layouts.dispatchMessageToFrame(new UnlatchAllMessage()).size());

		heads[0].calls.clear();
		layouts.setVideoBorderColor("monitor1", "255, 128,0", ROOM);
		layouts.setVideoBorderColor("monitor1", "#00ff00", ROOM);
		layouts.setVideoBorderColor("monitor1", "data:,0,0,255", ROOM);
		layouts.setVideoBorderColor("monitor1", "Camera 1", "Border colour", ROOM);
		layouts.setVideoBorderColor("monitor1", "300,0,0", ROOM);
		assertEquals(Arrays.asList("border monitor1 ffff8000", "border monitor1 ff00ff00", "border monitor1 ff0000ff", "border monitor1 ffff0000"),
				heads[0].calls);
	}

	@Test
	@Order(6)
	void channelsAreAssignedToAMonitorByNameOrUri() throws Exception {
		ChannelManagerMBean channels = mbean(ChannelManagerMBean.MBEAN_NAME, ChannelManagerMBean.class);
		channels.assignChannel("Camera 2", "monitor1", ROOM);
		assertEquals(CAMERA_2, heads[0].getChannelUri("monitor1"));
		assertEquals(CAMERA_2, channels.getChannelUri("monitor1", ROOM));
		channels.assignChannel(new URI(CAMERA_1), "monitor1", ROOM);
		assertEquals(CAMERA_1, heads[1].getChannelUri("monitor1"));
		VroomException none = assertThrows(VroomException.class, () -> channels.assignChannel("Camera 1", "monitor9", ROOM));
		assertEquals(VroomException.DOES_NOT_EXIST, none.getErrorCode());
		assertThrows(VroomException.class, () -> channels.getChannelUri("monitor9", ROOM));
		assertThrows(VroomException.class, () -> channels.assignChannel("Camera 9", "monitor1", ROOM));
	}

	@Test
	@Order(7)
	void dashboardsConnectionsAndCalibrationsReachEveryHead() throws Exception {
		HeadsManagerMBean headsManager = mbean(HeadsManagerMBean.MBEAN_NAME, HeadsManagerMBean.class);
		mbean(DashBoardManagerMBean.MBEAN_NAME, DashBoardManagerMBean.class).hideDashBoard(ROOM);
		headsManager.dispatchResetJmxConnection();
		for (Head head : heads) {
			assertTrue(head.calls.containsAll(Arrays.asList("dashboard", "reset")));
		}
		String[] descriptions = headsManager.getConnectionDescriptions();
		Arrays.sort(descriptions);
		assertTrue(descriptions[1].startsWith("slot number: 10 head no: 1 inetAddress: /" + FRAME_IP), descriptions[1]);

		mbean(CalibrationDispatcherMBean.MBEAN_NAME, CalibrationDispatcherMBean.class).dispatchCalibration("probe", 1.5, "dB");
		assertEquals(2, Collections.frequency(plugins.calls, "calibration probe 1.5 dB"));

		HeadsManager.getInstance().nodeRemoved(10);
		assertEquals(0, headsManager.getConnectionDescriptions().length);
		HeadsManager.getInstance().nodeAdded(10);
		awaitHeads();
	}

	@Test
	@Order(8)
	void alarmsAreSentToTheHeadsKeptForHeadsConnectingLaterAndCleared() throws Exception {
		AlarmDispatcherMBean alarms = mbean(AlarmDispatcherMBean.MBEAN_NAME, AlarmDispatcherMBean.class);
		plugins.calls.clear();
		alarms.dispatch("kx://a/1", "probe 1", 3, "loss", new String[] { "a" }, "probe", "kx://a", 1);
		alarms.dispatch("kx://a/2", 2, "freeze");
		alarms.dispatch("kx://a/3", 0x00ff0000);
		alarms.dispatch("kx://b/4", "note");
		// once for the card that holds both heads
		await(() -> plugins.calls.size() == 4, "the alarms");
		assertEquals(Arrays.asList("alarm kx://a/1 3 loss probe 1", "alarm kx://a/2 2 freeze null", "state kx://a/3 16711680", "text kx://b/4 note"),
				plugins.calls);

		// a head connecting later gets the alarms kept (not the transient state)
		plugins.calls.clear();
		HeadsManager.getInstance().nodeRemoved(10);
		HeadsManager.getInstance().nodeAdded(10);
		await(() -> plugins.calls.size() == 6, "the alarms replayed to both heads");
		assertEquals(2, Collections.frequency(plugins.calls, "text kx://b/4 note"));
		assertFalse(plugins.calls.contains("state kx://a/3 16711680"));

		plugins.calls.clear();
		alarms.unregister("kx://a/");
		await(() -> plugins.calls.size() == 2, "the unregistration");
		HeadsManager.getInstance().nodeAdded(10);
		await(() -> plugins.calls.size() == 4, "the alarms replayed");
		assertEquals(Arrays.asList("unregister kx://a/", "unregister kx://a/", "text kx://b/4 note", "text kx://b/4 note"), plugins.calls);
		awaitHeads();
	}

	@Test
	@Order(9)
	void theFederationFollowsTheStore() throws Exception {
		FederationServerMBean federation = mbean(FederationServerMBean.MBEAN_NAME, FederationServerMBean.class);
		assertEquals(Collections.singletonMap(FRAME, FRAME_IP), federation.getIps());
		assertEquals(FRAME, federation.getName(FRAME_IP));
		FederationBean bean = DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN)
				.retrieve(FederationBean.SINGLETON_UUID);
		FrameBean other = new FrameBean();
		other.setName("OTHER");
		other.setIpAddress("127.0.0.60");
		bean.addFrame(other);
		DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN).update(bean);
		await(() -> "127.0.0.60".equals(federation.getFrameIP("OTHER")), "the new frame");
		assertEquals(2, federation.getFrames().size());
		assertEquals("OTHER", federation.getName("127.0.0.60"));
	}

	@Test
	@Order(10)
	void xadminReadsSetsAndAppliesTheSystemSettings() throws Exception {
		XAdminMBean xadmin = mbean(XAdminMBean.MBEAN_NAME, XAdminMBean.class);
		NetworkConfigBean machine = xadmin.getMachineConfig()[0];
		assertEquals(FRAME, machine.getSystemName());
		NTPConfigBean ntp = xadmin.getNTPConfig();
		assertEquals("UTC", ntp.getTimeZone().getID());
		ntp.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
		xadmin.setNTPConfig(ntp);
		assertEquals(1, xadmin.getBackupScheduleConfig().getNbBackupPerDay());
		for (String zone : xadmin.listAvailableTimeZoneIDs()) {
			assertTrue(new File("/usr/share/zoneinfo", zone).exists(), zone);
		}
		String locale = xadmin.listAvailableLocales()[0];
		xadmin.setCurrentLocale(locale);
		assertTrue(xadmin.hasPendingDateChange());
		assertEquals("8086", xadmin.getSystemSnapshotConfig().getConfigurationItem("vroomPort").getValue());
		try (ZipInputStream zip = new ZipInputStream(xadmin.getDatabaseSnapshoot().openStream())) {
			List<String> entries = new ArrayList<String>();
			for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.add(entry.getName());
			}
			assertTrue(entries.contains("ROOM.xml"), entries.toString());
		}

		// apply: not while an update holds the lock, and a renamed frame only with every frame online or by force
		xadmin.checkAndAcquireUpdateLock("upgrade");
		assertThrows(VroomException.class, () -> xadmin.apply());
		xadmin.releaseUpdateLock("upgrade");
		machine.setSystemName("NEWFRAME");
		machine.getSystemAddress().setIpAddress(new IPv4Address(FRAME_IP));
		xadmin.setMachineConfig(new NetworkConfigBean[] { machine });
		assertEquals(VroomException.MUST_FORCE, assertThrows(VroomException.class, () -> xadmin.apply()).getErrorCode());
		xadmin.apply(true);
		Properties applied = new Properties();
		try (InputStream in = new FileInputStream(new File(DIR, "kxsystem.properties"))) {
			applied.load(in);
		}
		assertEquals("NEWFRAME", applied.getProperty("com.briberia.executive.systemname"));
		assertEquals("Europe/Paris", applied.getProperty("com.briberia.executive.ntp.timezone"));
		assertEquals(xadmin.getAdminPassword(), applied.getProperty("com.briberia.xadmin.password"));
		// the frame is renamed across the federation: in its bean and in the rooms' heads
		FederationBean federation = DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN).retrieve(FederationBean.SINGLETON_UUID);
		assertTrue(federation.getFrames().stream().anyMatch(f -> f.getName().equals("NEWFRAME") && f.getIpAddress().equals(FRAME_IP)));
		RoomBean room = (RoomBean) DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM).retrieve(ROOM);
		assertEquals("NEWFRAME", room.getHeads().get(0).getLayerHead(0).getFrameName());

		// on this development frame the wall control only notes them
		List<String> logged = new CopyOnWriteArrayList<String>();
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		xadmin.rebootFrame();
		xadmin.shutdownFrame();
		assertTrue(logged.containsAll(Arrays.asList("rebootFrame - rebootFrame called on dev system.  Nothing to do.",
				"shutdownFrame - shutdownFrame called on dev system.  Nothing to do.")), logged.toString());
	}

	@Test
	@Order(11)
	void stopUnregistersTheMBeansAndAStartRegistersThemAgain() throws Exception {
		executive.stopService("Vroom server", "", "");
		for (String name : MBEANS) {
			assertFalse(frame.isRegistered(new ObjectName(name)), name);
		}
		executive.startService("Vroom server", "", "");
		for (String name : MBEANS) {
			assertTrue(frame.isRegistered(new ObjectName(name)), name);
		}
		executive.stopService("Vroom server", "", "");
	}
}
