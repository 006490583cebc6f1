package com.briberia.executive;

import com.briberia.commons.lang.FrameSettings;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.executive.nodedetector.MasterObserver;
import com.briberia.executive.service.ServiceDefinition;
import com.briberia.executive.service.ServiceExecutive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The executive of this card. Its settings are system properties (see {@link FrameSettings}):
 * <code>com.briberia.executive.slotnumber</code> (our logical slot), <code>.localaddress</code>
 * (our address), <code>.machine.inetaddress</code> (the frame's), <code>.IPAddress.slot.&lt;n&gt;</code>
 * (the address of the card in logical slot n) and <code>.jmxurlprototype</code> (the JMX URL of an
 * executive, <code>@</code> standing for its host). Its services are defined in
 * {@value #SERVICES_RESOURCE} on the class path.
 * <p>
 * {@link #start()} opens the JMX connector on 127.0.0.1, registers the {@link ExecutiveManagementMBean},
 * tells the master observers of this node and starts the frame services in order;
 * {@link #stop()} stops them in reverse order and closes the connector.
 */
public class FrameExecutive implements Executive {

	private static final Log log = LogFactory.getLog(FrameExecutive.class);

	/** The class path resource defining the services. */
	public static final String SERVICES_RESOURCE = "executive-services.xml";
	/** The setting naming a file of definitions to read instead of {@value #SERVICES_RESOURCE} (tests, trial runs). */
	public static final String SERVICES_FILE = "com.briberia.executive.servicesfile";

	private static final String PREFIX = "com.briberia.executive.";
	private static final String JMX_URL_PROTOTYPE = PREFIX + "jmxurlprototype";
	private static final String DEFAULT_JMX_URL_PROTOTYPE = "service:jmx:rmi:///jndi/rmi://@:8086/jmxrmi";
	private static final String SLOT_ADDRESS = PREFIX + "IPAddress.slot.";

	private static FrameExecutive instance;

	private final List<ServiceDefinition> frameServices;
	private final List<ServiceDefinition> deviceServices;
	private final ServiceExecutive serviceExecutive;
	private final int ourLogicalSlotId;
	private final InetAddress localAddress;
	private final InetAddress machineAddress;

	private final List<MasterObserver> observers = new ArrayList<MasterObserver>();
	/** The known nodes: address by logical slot; guarded by observers. */
	private final Map<Integer, InetAddress> nodes = new LinkedHashMap<Integer, InetAddress>();

	private ExecutiveManagement management;
	private Registry registry;
	private JMXConnectorServer connectorServer;

	/**
	 * @param definitions the service definitions
	 * @throws ExecutiveException when a setting is missing or invalid or the definitions cannot be read
	 */
	FrameExecutive(URL definitions) throws ExecutiveException {
		try {
			FrameSettings.load();
		} catch (IllegalStateException e) {
			throw new ExecutiveException(e.getMessage(), e.getCause());
		}
		try {
			ourLogicalSlotId = Integer.parseInt(setting("slotnumber"));
		} catch (NumberFormatException e) {
			throw new ExecutiveException("Invalid setting " + PREFIX + "slotnumber", e);
		}
		localAddress = address(setting("localaddress"));
		machineAddress = address(setting("machine.inetaddress"));
		List<ServiceDefinition> frame = new ArrayList<ServiceDefinition>();
		List<ServiceDefinition> device = new ArrayList<ServiceDefinition>();
		readDefinitions(definitions, frame, device);
		frameServices = Collections.unmodifiableList(frame);
		deviceServices = Collections.unmodifiableList(device);
		serviceExecutive = new ServiceExecutive(frameServices, deviceServices);
	}

	/**
	 * @return the executive of this card, made from the settings and {@value #SERVICES_RESOURCE}
	 */
	public static synchronized FrameExecutive getInstance() throws ExecutiveException {
		if (instance == null) {
			String file = System.getProperty(SERVICES_FILE);
			URL definitions = FrameExecutive.class.getClassLoader().getResource(SERVICES_RESOURCE);
			try {
				definitions = file == null ? definitions : new File(file).toURI().toURL();
			} catch (MalformedURLException e) {
				throw new ExecutiveException("Invalid setting " + SERVICES_FILE + ": " + file, e);
			}
			if (definitions == null) {
				throw new ExecutiveException("The service definitions " + SERVICES_RESOURCE + " are not on the class path");
			}
			instance = new FrameExecutive(definitions);
		}
		return instance;
	}

	private static String setting(String name) throws ExecutiveException {
		String value = System.getProperty(PREFIX + name);
		if (value == null || value.isEmpty()) {
			throw new ExecutiveException("Missing setting " + PREFIX + name);
		}
		return value;
	}

	private static InetAddress address(String text) throws ExecutiveException {
		try {
			return InetAddress.getByName(text);
		} catch (UnknownHostException e) {
			throw new ExecutiveException("Unknown address " + text, e);
		}
	}

	/**
	 * Reads the definitions: <code>&lt;frame .../&gt;</code> and <code>&lt;device .../&gt;</code>
	 * elements with the attributes name, class, args, start, jvm and enabled.
	 */
	private static void readDefinitions(URL definitions, List<ServiceDefinition> frame, List<ServiceDefinition> device)
			throws ExecutiveException {
		Set<String> names = new HashSet<String>();
		try (InputStream in = definitions.openStream()) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element element = (Element) node;
				String kind = element.getTagName();
				String name = element.getAttribute("name");
				String className = element.getAttribute("class");
				if (!kind.equals("frame") && !kind.equals("device")) {
					throw new ExecutiveException("Unknown element <" + kind + "> in " + definitions);
				}
				if (name.isEmpty() || className.isEmpty()) {
					throw new ExecutiveException("A service in " + definitions + " lacks its name or class");
				}
				if (!names.add(name)) {
					throw new ExecutiveException("The service name " + name + " is defined twice in " + definitions);
				}
				ServiceDefinition definition = new ServiceDefinition(name, className, words(element.getAttribute("args")),
						words(element.getAttribute("start")), element.getAttribute("jvm"),
						!element.getAttribute("enabled").equals("false"));
				(kind.equals("frame") ? frame : device).add(definition);
			}
		} catch (IOException | ParserConfigurationException | SAXException e) {
			throw new ExecutiveException("Cannot read the service definitions " + definitions, e);
		}
	}

	private static String[] words(String text) {
		String trimmed = text.trim();
		return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
	}

	public List<ServiceDefinition> getFrameServices() {
		return frameServices;
	}

	public List<ServiceDefinition> getDeviceServices() {
		return deviceServices;
	}

	public ServiceExecutive getServiceExecutive() {
		return serviceExecutive;
	}

	public int getOurLogicalSlotId() {
		return ourLogicalSlotId;
	}

	public InetAddress getLocalInetAddress() {
		return localAddress;
	}

	public InetAddress getMachineAddress() {
		return machineAddress;
	}

	/**
	 * @return the address the settings give for the slot (ours by default for our slot), else null
	 */
	public InetAddress getInetAddress(int logicalSlotId) {
		String text = System.getProperty(SLOT_ADDRESS + logicalSlotId);
		if (text == null || text.isEmpty()) {
			return logicalSlotId == ourLogicalSlotId ? localAddress : null;
		}
		try {
			return InetAddress.getByName(text);
		} catch (UnknownHostException e) {
			log.warn("Invalid address " + text + " of slot " + logicalSlotId);
			return null;
		}
	}

	public void registerMasterObserver(MasterObserver observer) {
		Map<Integer, InetAddress> known;
		synchronized (observers) {
			observers.add(observer);
			known = new LinkedHashMap<Integer, InetAddress>(nodes);
		}
		for (Map.Entry<Integer, InetAddress> node : known.entrySet()) {
			observer.addNode(node.getValue(), node.getKey());
		}
	}

	private void addNode(InetAddress node, int logicalSlotId) {
		List<MasterObserver> told;
		synchronized (observers) {
			nodes.put(logicalSlotId, node);
			told = new ArrayList<MasterObserver>(observers);
		}
		log.info("Node added: slot " + logicalSlotId + " at " + node.getHostAddress());
		for (MasterObserver observer : told) {
			observer.addNode(node, logicalSlotId);
		}
	}

	/**
	 * Opens the JMX connector, registers the management MBean, announces this node and starts the
	 * enabled frame services in order (a service that fails is logged and skipped).
	 *
	 * @throws ExecutiveException when the connector cannot be opened or the MBean registered
	 */
	public synchronized void start() throws ExecutiveException {
		JMXServiceURL url = openConnector();
		management = new ExecutiveManagement(this);
		try {
			MBeanUtils.registerMBean(management, ExecutiveManagementMBean.MBEAN_NAME, ExecutiveManagementMBean.class);
		} catch (JMException e) {
			closeConnector();
			throw new ExecutiveException("Cannot register " + ExecutiveManagementMBean.MBEAN_NAME, e);
		}
		log.info("Executive of slot " + ourLogicalSlotId + " reachable at " + url);
		registerMasterObserver(management);
		addNode(localAddress, ourLogicalSlotId);
		for (ServiceDefinition definition : frameServices) {
			if (definition.isEnabled()) {
				serviceExecutive.startService(definition.getName(), "", "");
			}
		}
		log.info("Executive started");
	}

	/**
	 * Stops the services, the last started first, and closes the JMX connector.
	 */
	public synchronized void stop() {
		if (management == null) {
			return;
		}
		serviceExecutive.stopServices();
		synchronized (observers) {
			observers.remove(management);
		}
		try {
			MBeanUtils.unregisterMBean(ExecutiveManagementMBean.MBEAN_NAME);
		} catch (JMException e) {
			log.warn("Cannot unregister " + ExecutiveManagementMBean.MBEAN_NAME, e);
		}
		management.clearListenerList();
		management = null;
		closeConnector();
		log.info("Executive stopped");
	}

	/** Binds the server sockets of the connector to 127.0.0.1. */
	private static final class LoopbackSockets implements RMIServerSocketFactory, Serializable {
		private static final long serialVersionUID = 1L;

		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof LoopbackSockets;
		}

		@Override
		public int hashCode() {
			return LoopbackSockets.class.hashCode();
		}
	}

	private JMXServiceURL openConnector() throws ExecutiveException {
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		String prototype = System.getProperty(JMX_URL_PROTOTYPE, DEFAULT_JMX_URL_PROTOTYPE);
		try {
			JMXServiceURL url = new JMXServiceURL(prototype.replace("@", host));
			String path = url.getURLPath();
			if (!path.startsWith("/jndi/rmi://")) {
				throw new ExecutiveException("The setting " + JMX_URL_PROTOTYPE + " names no RMI registry: " + prototype);
			}
			int port = URI.create(path.substring("/jndi/".length())).getPort();
			if (System.getProperty("java.rmi.server.hostname") == null) {
				System.setProperty("java.rmi.server.hostname", host);
			}
			// the port by which this program's own JMX clients (the SNMP trap plug-in) reach the connector
			if (System.getProperty("com.sun.management.jmxremote.port") == null) {
				System.setProperty("com.sun.management.jmxremote.port", String.valueOf(port < 0 ? Registry.REGISTRY_PORT : port));
			}
			LoopbackSockets sockets = new LoopbackSockets();
			registry = LocateRegistry.createRegistry(port < 0 ? Registry.REGISTRY_PORT : port, null, sockets);
			Map<String, Object> environment = new LinkedHashMap<String, Object>();
			environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, sockets);
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, environment,
					ManagementFactory.getPlatformMBeanServer());
			connectorServer.start();
			return url;
		} catch (IOException | IllegalArgumentException e) {
			closeConnector();
			throw new ExecutiveException("Cannot open the JMX connector of " + prototype, e);
		}
	}

	private void closeConnector() {
		if (connectorServer != null) {
			try {
				connectorServer.stop();
			} catch (IOException e) {
				log.warn("Cannot stop the JMX connector", e);
			}
			connectorServer = null;
		}
		if (registry != null) {
			try {
				UnicastRemoteObject.unexportObject(registry, true);
			} catch (NoSuchObjectException e) {
				// not exported
			}
			registry = null;
		}
	}
}
