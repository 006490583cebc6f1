/*
 * Stand-in for a display head: the renderer that draws a room's layout on one wall output of a
 * card. It plays one head: its HeadProxy MBean on its own JMX connector (127.0.0.1:8084 for head 0,
 * 8085 for head 1), the input events of Vroom on the head's event port, and the mouse and keyboard
 * of its X display driven through the robot. It draws nothing: it logs what it is asked to show
 * and keeps that state, so that the queries of the video-wall server answer what was set.
 */
package com.briberia.adapter.vroom.headstub;

import com.briberia.adapter.gsmplugin.jmx.JMXAlarmProviderPlugin;
import com.briberia.adapter.vroom.message.Message;
import com.briberia.adapter.vroom.message.Result;
import com.briberia.adapter.vroom.message.ThrowableResult;
import com.briberia.adapter.vroom.message.ToggleAspectRatio;
import com.briberia.adapter.vroom.message.UnlatchAllMessage;
import com.briberia.adapter.vroom.proxy.EventsToWallThread;
import com.briberia.adapter.vroom.proxy.FullscreenZoneInfo;
import com.briberia.adapter.vroom.proxy.HeadInfo;
import com.briberia.adapter.vroom.proxy.RobotFactory;
import com.briberia.adapter.vroom.proxy.RobotI;
import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.adapter.vroom.server.connection.HeadPortFactory;
import com.briberia.commons.generic.Coordinates;
import com.briberia.commons.lang.FrameSettings;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.monako.daq.spi.DAQManagementMBean;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBean;
import com.briberia.monako.data.bean.layout.SingleHeadLayout;
import com.briberia.monako.data.bean.room.RoomBean;
import com.briberia.store.RemoteBeanDAO;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.management.JMException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One display head. Run it with {@link #main(String[])} beside the program, on the X display of
 * the wall (DISPLAY).
 */
public class HeadStandIn implements HeadProxyMBean {

	private static final Log log = LogFactory.getLog(HeadStandIn.class);

	/** The JMX port of head 0; head N listens at this port + N. */
	public static final int HEAD0_JMX_PORT = 8084;

	private final HeadInfo headInfo;
	private final RobotI robot;
	private final String mbeanName;

	private Registry registry;
	private JMXConnectorServer connector;
	private EventsToWallThread events;

	private URL roomUrl;
	private RoomBean room;
	private String layoutUrl;
	/** The monitors of the loaded layout on this head (SMIL regions) and the channel URI of each. */
	private final Map<String, String> monitors = new LinkedHashMap<String, String>();
	private final Map<String, Color> borderColors = new HashMap<String, Color>();
	private final Set<String> toggledAspectRatios = new HashSet<String>();
	private final Map<String, FullscreenZoneInfo> fullscreens = new LinkedHashMap<String, FullscreenZoneInfo>();
	private final Map<Integer, Coordinates> positions = new HashMap<Integer, Coordinates>();
	private int lastUserHash;
	private boolean safeArea;
	private boolean aspectRatio;
	private boolean underScan;

	/**
	 * A head on the screen of its number when the display has one, else on the default screen.
	 * The slot is the setting com.briberia.executive.slotnumber.
	 */
	public HeadStandIn(int headNumber) {
		GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		final GraphicsDevice screen = headNumber < screens.length ? screens[headNumber]
				: GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		final String headNumberString = String.valueOf(headNumber);
		// The executive's parameters of a head: its number, and its display under a key ending
		// in ".display.linux" (or ".display.windows").
		headInfo = new HeadInfo(new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			@Override
			public String get(Object key) {
				if ("com.briberia.executive.headnumber".equals(key)) {
					return headNumberString;
				}
				String name = String.valueOf(key);
				return name.endsWith(".display.linux") || name.endsWith(".display.windows") ? screen.getIDstring() : null;
			}
		});
		Rectangle screenBounds = screen.getDefaultConfiguration().getBounds();
		headInfo.setBounds(new Rectangle(0, 0, screenBounds.width, screenBounds.height));
		headInfo.setHidePoint(new Point(screenBounds.width - 1, screenBounds.height - 1));
		robot = RobotFactory.getRobot(headInfo);
		if (robot == null) {
			throw new IllegalStateException("No robot on the display " + screen.getIDstring());
		}
		mbeanName = MBEAN_NAME + headNumber;
		log.info("Head " + headInfo);
	}

	/**
	 * Registers the HeadProxy MBean, opens the JMX connector at 127.0.0.1:jmxPort and receives the
	 * input events on eventPort.
	 */
	public synchronized void start(int jmxPort, int eventPort) throws Exception {
		MBeanUtils.registerMBean(this, mbeanName, HeadProxyMBean.class);
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", host);
		}
		RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		registry = LocateRegistry.createRegistry(jmxPort, null, loopback);
		Map<String, Object> environment = new HashMap<String, Object>();
		environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
		connector = JMXConnectorServerFactory.newJMXConnectorServer(MBeanUtils.getURL(host, String.valueOf(jmxPort)),
				environment, ManagementFactory.getPlatformMBeanServer());
		connector.start();
		events = new EventsToWallThread(this, eventPort);
		events.start();
		log.info(mbeanName + " on " + connector.getAddress() + ", events on port " + eventPort);
	}

	/** Stops receiving events, closes the JMX connector and unregisters the MBean. */
	public synchronized void stop() {
		if (events != null) {
			events.stopThread();
			events = null;
		}
		try {
			if (connector != null) {
				connector.stop();
			}
			if (registry != null) {
				UnicastRemoteObject.unexportObject(registry, true);
			}
		} catch (IOException e) {
			log.warn("stop - " + e);
		}
		try {
			MBeanUtils.unregisterMBean(mbeanName);
		} catch (JMException e) {
			log.warn("stop - " + e);
		}
		connector = null;
		registry = null;
		log.info(mbeanName + " stopped");
	}

	/**
	 * Arguments: [head number (0) [JMX port (8084 + head number)]]. The frame settings (slot,
	 * frame name) are read as the program reads them; the event port is the head's (10000 + head
	 * number). The log goes by the program's executive-log4j.properties unless
	 * -Dlog4j.configuration names another configuration.
	 */
	public static void main(String[] args) throws Exception {
		URL logConfiguration = HeadStandIn.class.getClassLoader().getResource("executive-log4j.properties");
		if (System.getProperty("log4j.configuration") == null && logConfiguration != null) {
			LogManager.resetConfiguration();
			PropertyConfigurator.configure(logConfiguration);
		}
		FrameSettings.load();
		int headNumber = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		int jmxPort = args.length > 1 ? Integer.parseInt(args[1]) : HEAD0_JMX_PORT + headNumber;
		new HeadStandIn(headNumber).start(jmxPort, HeadPortFactory.getPortNumber(headNumber));
		// the head's own JVM also serves its alarm plug-in and its DAQ management
		MBeanUtils.registerMBean(new HeadAlarms(), JMXAlarmProviderPlugin.MBEAN_NAME, AlarmDispatcherMBean.class);
		MBeanUtils.registerMBean(new HeadDAQ(), DAQManagementMBean.MBEAN_NAME, DAQManagementMBean.class);
	}

	/** The alarms that the server sends to the head's alarm plug-in: the head logs them. */
	static class HeadAlarms implements AlarmDispatcherMBean {
		public void dispatch(String uri, String name, int status, String text, String[] path, String deviceClass, String deviceURI, int type) {
			log.info("alarm " + uri + " (" + name + ") status " + status + " text " + text);
		}

		public void dispatch(String uri, int status, String text) {
			log.info("alarm " + uri + " status " + status + " text " + text);
		}

		public void dispatch(String uri, int status) {
			log.info("alarm " + uri + " status " + status);
		}

		public void dispatch(String uri, String text) {
			log.info("alarm " + uri + " text " + text);
		}

		public void unregister(String baseURI) {
			log.info("alarms unregistered under " + baseURI);
		}

		public void dispatchAlarms(Alarm[] alarms) {
			log.info("alarms " + Arrays.toString(alarms));
		}

		public void poke() {
		}
	}

	/** The calibration that the server sends to the head's probes: the head logs it. */
	static class HeadDAQ implements DAQManagementMBean {
		public void setCalibration(String uid, double value, String unit) {
			log.info("calibration of " + uid + ": " + value + " " + unit);
		}
	}

	// room and layout --------------------------------------------------------------------------

	public synchronized void setRoom(URL roomUrl) {
		this.roomUrl = roomUrl;
		room = readRoom(roomUrl.getHost(), DaoUrlEncoder.getInstance().decodeUuid(roomUrl));
		log.info("room set: " + roomUrl + (room == null ? "" : " (" + room.getFriendlyName() + ")"));
	}

	/**
	 * Reads the layout from the frame's store and keeps the monitors of this head's part of it:
	 * the SMIL elements with a region, with the channel URI of each.
	 */
	public synchronized void loadHeadLayout(String layoutUrl) {
		try {
			URL url = new URL(layoutUrl);
			MultiHeadLayoutBean layout = (MultiHeadLayoutBean) RemoteBeanDAO.create(BeanClassEnum.LAYOUT, url.getHost())
					.retrieve(DaoUrlEncoder.getInstance().decodeUuid(url));
			RoomBean layoutRoom = readRoom(url.getHost(), layout.getRoomUUID());
			HeadBean head = layoutRoom == null ? null : layoutRoom.getHeadFromAnyLayer(headInfo.getHeadID(), NativeInfo.getFrameName());
			if (head == null) {
				throw new IllegalArgumentException("head " + headInfo.getHeadID() + " is not in the room of the layout");
			}
			SingleHeadLayout part = layout.getSingleHeadLayoutByLogicalId(head.getLogicalID());
			Map<String, String> loaded = new LinkedHashMap<String, String>();
			if (part != null && part.getSmilLayout() != null) {
				NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(part.getSmilLayout()))).getElementsByTagName("*");
				for (int i = 0; i < elements.getLength(); i++) {
					Element element = (Element) elements.item(i);
					if (element.hasAttribute("region")) {
						String channel = element.getAttribute("channelURI");
						loaded.put(element.getAttribute("region"), channel.length() == 0 ? null : channel);
					}
				}
			}
			room = layoutRoom;
			this.layoutUrl = layoutUrl;
			monitors.clear();
			monitors.putAll(loaded);
			borderColors.clear();
			toggledAspectRatios.clear();
			log.info("layout loaded: " + layout.getFriendlyName() + " (" + layoutUrl + "), monitors " + monitors);
		} catch (Exception e) {
			log.error("layout not loaded: " + layoutUrl + " - " + e);
			throw new IllegalArgumentException("Cannot load the layout " + layoutUrl + ": " + e);
		}
	}

	private RoomBean readRoom(String host, String uuid) {
		try {
			return (RoomBean) RemoteBeanDAO.create(BeanClassEnum.ROOM, host).retrieve(uuid);
		} catch (Exception e) {
			log.warn("room " + uuid + " not read from the store of " + host + " - " + e);
			return null;
		}
	}

	public synchronized RoomBean getRoomBean() {
		return room;
	}

	public synchronized HeadBean getHeadBean() {
		return room == null ? null : room.getHeadFromAnyLayer(headInfo.getHeadID(), NativeInfo.getFrameName());
	}

	public HeadInfo getHeadInfo() {
		return headInfo;
	}

	public void saveLayout(String layoutName) {
		log.info("save layout requested as '" + layoutName + "' (current layout " + layoutUrl + ")");
	}

	public void triggerLoadLayoutSelection() {
		log.info("load layout selection triggered");
	}

	public void triggerSaveLayoutSelection() {
		log.info("save layout selection triggered");
	}

	// monitors -----------------------------------------------------------------------------------

	/**
	 * As the channel manager calls it: the channel URI first, then the monitor.
	 *
	 * @return whether this head shows the monitor
	 */
	public synchronized boolean assignChannel(String channelUri, String monitor) throws URISyntaxException {
		new URI(channelUri);
		if (!monitors.containsKey(monitor)) {
			log.debug("assignChannel - no monitor '" + monitor + "' on this head");
			return false;
		}
		monitors.put(monitor, channelUri);
		log.info("channel assigned: " + channelUri + " on monitor '" + monitor + "'");
		return true;
	}

	/** @return the channel shown by the monitor, null when this head has no such monitor */
	public synchronized String getChannelUri(String monitor) {
		return monitors.get(monitor);
	}

	/** @return whether this head shows the monitor (the video player) */
	public synchronized boolean setVideoBorderColor(String monitor, Color borderColor) {
		if (!monitors.containsKey(monitor)) {
			return false;
		}
		borderColors.put(monitor, borderColor);
		log.info("border colour of '" + monitor + "' set to " + borderColor);
		return true;
	}

	public synchronized void toggleAspectRatio(String widgetName) {
		boolean toggled = !toggledAspectRatios.remove(widgetName);
		if (toggled) {
			toggledAspectRatios.add(widgetName);
		}
		log.info("aspect ratio of '" + widgetName + "' toggled " + (toggled ? "on" : "off"));
	}

	// fullscreen ---------------------------------------------------------------------------------

	public synchronized void showFullscreen(FullscreenZoneInfo zoneInfo, URL sourceUrl, URI sourceUri) {
		fullscreens.put(zoneInfo.getZoneUUID(), zoneInfo);
		log.info("fullscreen shown: zone " + zoneInfo.getZoneUUID() + " at " + zoneInfo.getZoneBounds() + " with "
				+ sourceUrl + " (" + sourceUri + ")");
	}

	public synchronized void hideFullscreen(String zoneUUID) {
		log.info("fullscreen hidden: zone " + zoneUUID + (fullscreens.remove(zoneUUID) == null ? " (was not shown)" : ""));
	}

	public void toggleFullScreen(int headId, int slotId, int zoneId) {
		log.info("fullscreen toggled: zone " + zoneId + " of slot " + slotId + " head " + headId);
	}

	public void toggleFullScreen(int screenIndex) {
		log.info("fullscreen toggled on screen " + screenIndex);
	}

	// messages and head state --------------------------------------------------------------------

	/**
	 * @return a Result for a message handled here, null for a widget that this head does not show,
	 *         a ThrowableResult for a message it does not know
	 */
	public Result handleMessage(Message message) {
		Result result;
		if (message instanceof UnlatchAllMessage) {
			unlatchStatus();
			result = new Result();
		} else if (message instanceof ToggleAspectRatio) {
			String widget = ((ToggleAspectRatio) message).getWidgetName();
			boolean shown;
			synchronized (this) {
				shown = monitors.containsKey(widget);
			}
			if (shown) {
				toggleAspectRatio(widget);
			}
			result = shown ? new Result() : null;
		} else {
			result = new ThrowableResult(new UnsupportedOperationException("Unknown message " + message));
		}
		log.info("message handled: " + message.getClass().getSimpleName() + ", result "
				+ (result == null ? "none (widget not on this head)" : result.getClass().getSimpleName()));
		return result;
	}

	public void unlatchStatus() {
		log.info("status unlatched");
	}

	public synchronized void toggleSafeArea() {
		safeArea = !safeArea;
		log.info("safe area " + (safeArea ? "on" : "off"));
	}

	public synchronized void toggleAspectRatio() {
		aspectRatio = !aspectRatio;
		log.info("head aspect ratio toggled " + (aspectRatio ? "on" : "off"));
	}

	public synchronized void toggleUnderScan() {
		underScan = !underScan;
		log.info("underscan " + (underScan ? "on" : "off"));
	}

	public void triggerSourceSelection(int headId, int sourceId) {
		log.info("source selection triggered: source " + sourceId + " on head " + headId);
	}

	public void triggerSourceSelection(int screenIndex) {
		log.info("source selection triggered on screen " + screenIndex);
	}

	/** @return null: the stand-in plays no audio, so no channel is selected for audio monitoring */
	public String triggerAudioMonitoringSourceSelection() {
		log.info("audio monitoring source selection triggered");
		return null;
	}

	public void hideDashBoard() {
		log.info("dashboard hidden");
	}

	public void hidePopup(int popupIndex) {
		log.info("popup " + popupIndex + " hidden");
	}

	public void showAlertMessage(String message) {
		log.warn("alert: " + message);
	}

	public void shutdownHead() {
		log.info("shutdown requested");
		stop();
	}

	/** The stand-in holds no connection: the room is read again from the store. */
	public synchronized void resetJmxConnection() {
		log.info("JMX connection reset");
		if (roomUrl != null) {
			setRoom(roomUrl);
		}
	}

	public String getSystemPropertiesReport() {
		StringBuilder report = new StringBuilder();
		for (Map.Entry<Object, Object> property : new TreeMap<Object, Object>(System.getProperties()).entrySet()) {
			report.append(property.getKey()).append('=').append(property.getValue()).append('\n');
		}
		return report.toString();
	}

	public int test() {
		return headInfo.getHeadID();
	}

	public void poke() {
		log.debug("poked");
	}

	// input --------------------------------------------------------------------------------------

	public synchronized void setMousePosition(Coordinates newposition, int ID) {
		lastUserHash = ID;
		positions.put(ID, newposition);
		setMousePosition(newposition);
	}

	public void setMousePosition(Coordinates newposition) {
		Rectangle head = headInfo.getBoundsInScreen();
		robot.mouseMove(head.x + newposition.getX(), head.y + newposition.getY());
	}

	public void mousePress(int buttons) {
		robot.mousePress(buttons);
	}

	public void mouseRelease(int buttons) {
		robot.mouseRelease(buttons);
	}

	/** @return the last mouse position of the user (the context), null if none */
	public synchronized Coordinates getPosition(int context) {
		return positions.get(context);
	}

	public synchronized int getLastUserHash() {
		return lastUserHash;
	}

	public void processKeyEvent(int key, byte modifier) {
		robot.keyboardEvent(key, modifier);
	}

	public void processCharEvent(char typed) {
		if (!robot.keyboardEvent(typed)) {
			log.warn("no key types '" + typed + "'");
		}
	}

	// screen captures ----------------------------------------------------------------------------

	public void dumpScreenCapture(String dirName, String detectName) throws IOException, AWTException {
		dumpScreenCapture(dirName, detectName, headInfo.getBoundsInScreen());
	}

	public void dumpScreenCapture(String dirName, String detectName, Rectangle captureArea) throws IOException, AWTException {
		File file = new File(dirName, detectName + ".png");
		ImageIO.write(new Robot(headInfo.getGraphicsDevice()).createScreenCapture(captureArea), "png", file);
		log.info("screen capture of " + captureArea + " written to " + file);
	}

	public void dumpScreenCapture(String dirName) throws IOException, AWTException {
		dumpScreenCapture(dirName, headInfo.getBoundsInScreen());
	}

	public void dumpScreenCapture(String dirName, Rectangle captureArea) throws IOException, AWTException {
		dumpScreenCapture(dirName, "head" + headInfo.getHeadID() + "-" + System.currentTimeMillis(), captureArea);
	}
}
