package com.briberia.adapter.gsmplugin.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.MarshalledObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.jini.core.lookup.ServiceItem;
import net.jini.lookup.ui.MainUI;
import net.jini.lookup.ui.factory.JDialogFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.briberia.adapter.gsmservice.GSMServerFactory;
import com.briberia.executive.FrameExecutive;
import com.briberia.icontrol.gsm.client.PluginUIRoleObject;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.util.MemoryXMLResource;

/**
 * The SNMP agent and its trap plug-in as the program runs them: the executive (JMX connector on a
 * free port) starts the agent on a free UDP port and the alarm server with the plug-in; traps go to
 * a receiver on 127.0.0.1:162 (the agent's fixed trap port), the agent's table is read with SNMP.
 */
class MiniSnmpAgentTest {

	static final String TABLE = "1.3.6.1.4.1.3872.21.1.1.1.";
	static final String TRAPS = "1.3.6.1.4.1.3872.21.2";
	static final String A = "daq://127.0.0.1/master/slot4/card/input1#videoLoss";
	static final String B = "daq://127.0.0.1/master/slot4/card/input1#audioSilence";

	@TempDir
	static Path dir;
	static int agentPort;
	static GSMServer gsm;
	static PluginHandle handle;
	static Snmp snmp;
	static Snmp receiver;
	static final BlockingQueue<PDU> traps = new LinkedBlockingQueue<PDU>();
	static final BlockingQueue<Alarm> events = new LinkedBlockingQueue<Alarm>();

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket jmx = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
			System.setProperty("com.briberia.executive.jmxurlprototype", "service:jmx:rmi:///jndi/rmi://@:" + jmx.getLocalPort() + "/jmxrmi");
			agentPort = udp.getLocalPort();
		}
		Path services = Files.writeString(dir.resolve("services.xml"), "<services>"
				+ "<frame name='Mini SNMP agent' class='com.briberia.adapter.gsmplugin.snmp.MiniSnmpAgent' args='" + agentPort + "'/>"
				+ "<frame name='Alarm server' class='com.briberia.adapter.gsmservice.EmbeddedGSMExecutiveService' args='MiniSnmpAgentPlugin'/>"
				+ "</services>");
		System.setProperty(FrameExecutive.SERVICES_FILE, services.toString());
		System.setProperty("com.briberia.store.directory", dir.resolve("store").toString());
		receiver = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/162")));
		receiver.addCommandResponder(e -> traps.add(e.getPDU()));
		receiver.listen();
		snmp = new Snmp(new DefaultUdpTransportMapping());
		snmp.listen();
		FrameExecutive.getInstance().start();
		gsm = GSMServerFactory.getInstance().getGSMServer();
		handle = gsm.getPluginHandles(MiniSnmpAgentPlugin.class.getName())[0];
		gsm.activateAlarms(alarms -> events.addAll(Arrays.asList(alarms)), null, null);
	}

	@AfterAll
	static void stop() throws Exception {
		FrameExecutive.getInstance().stop();
		snmp.close();
		receiver.close();
	}

	/** @return the answer of the agent to a get or getnext of the OID */
	static PDU ask(int version, int type, String oid) throws Exception {
		CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + agentPort), new OctetString("public"));
		target.setVersion(version);
		PDU request = version == SnmpConstants.version1 ? new PDUv1() : new PDU();
		request.setType(type);
		request.add(new VariableBinding(new OID(oid)));
		return snmp.send(request, target).getResponse();
	}

	static Variable get(String oid) throws Exception {
		return ask(SnmpConstants.version2c, PDU.GET, oid).get(0).getVariable();
	}

	static MiniSnmpAgentPluginUIFactory.Config config(int trapNumber, String version, String... alarms) throws Exception {
		MiniSnmpAgentPluginUIFactory.Config config = new MiniSnmpAgentPluginUIFactory.Config();
		config.trapNumber = trapNumber;
		config.version = version;
		config.host = "127.0.0.1";
		config.previousState = new Vector<Integer>(List.of(10));
		config.nextState = new Vector<Integer>(List.of(40));
		config.alarms = new AlarmDescriptor[alarms.length];
		for (int i = 0; i < alarms.length; i++) {
			config.alarms[i] = new AlarmDescriptorImpl(alarms[i]);
		}
		return config;
	}

	/** An alarm status from another source, as the alarm server hands it to its consumers. */
	static void dispatch(String uri, int previous, int state) {
		AlarmDescriptor descriptor = new AlarmDescriptorImpl(URI.create(uri), "Alarm " + uri.substring(uri.indexOf('#') + 1), null, null, null);
		gsm.dispatchAlarms(new Alarm[] { new AlarmImpl(descriptor, (byte) previous, (byte) state, System.currentTimeMillis()) });
	}

	static String value(PDU pdu, String oid) {
		Variable variable = pdu.getVariable(new OID(oid));
		return variable == null ? null : variable.toString();
	}

	@Test
	void agentAnswersGetAndGetNextOnItsTable() throws Exception {
		MiniSnmpAgentMBean agent = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(MiniSnmpAgent.MBEAN_NAME),
				MiniSnmpAgentMBean.class);
		agent.updateAlarmEntry(3, A + "?x=1", "Video loss", 30);
		PDU v1 = ask(SnmpConstants.version1, PDU.GET, TABLE + "3.3");
		assertEquals("Video loss", v1.get(0).getVariable().toString());
		PDU next = ask(SnmpConstants.version2c, PDU.GETNEXT, TABLE + "1.3");
		assertEquals(new OID(TABLE + "2.3"), next.get(0).getOid());
		assertEquals("daq/master/slot4/card/input1", next.get(0).getVariable().toString(), "the URI's scheme and path");
		assertEquals("30", ask(SnmpConstants.version1, PDU.GETNEXT, TABLE + "3.3").get(0).getVariable().toString());

		agent.removeAlarmEntry(3);
		assertEquals(PDU.noSuchName, ask(SnmpConstants.version1, PDU.GET, TABLE + "4.3").getErrorStatus());
		assertEquals(Null.noSuchInstance, get(TABLE + "4.3"));
		assertEquals("1.3.6.1.4.1.3872.21.1024.0", ask(SnmpConstants.version2c, PDU.GETNEXT, TABLE + "1.3").get(0).getOid().toString(),
				"after the table comes the agent's name");
	}

	@Test
	void alarmMovingBetweenTheConfiguredStatesSendsATrap() throws Exception {
		gsm.setPluginConfiguration(handle, null, config(5, "v2c", A));
		assertEquals("-4", get(TABLE + "4.5").toString(), "the configured alarm's row");
		dispatch(A, 20, 30);
		assertEquals("30", get(TABLE + "4.5").toString(), "every status updates the row");
		dispatch(A, 10, 40);
		PDU trap = traps.poll(5, TimeUnit.SECONDS);
		assertNotNull(trap);
		assertEquals(PDU.TRAP, trap.getType());
		assertEquals(TRAPS + ".0.5", value(trap, "1.3.6.1.6.3.1.1.4.1.0"));
		assertEquals("daq/master/slot4/card/input1", value(trap, TRAPS + ".2.0"));
		assertEquals("Alarm videoLoss", value(trap, TRAPS + ".1.0"));
		assertEquals("40", get(TABLE + "4.5").toString());
		Alarm event = events.poll(5, TimeUnit.SECONDS);
		while (event != null && !event.getDescriptor().getURI().toString().equals("snmp://event")) {
			event = events.poll(5, TimeUnit.SECONDS);
		}
		assertNotNull(event, "the trap's action event");
		assertEquals(A, event.getDescriptor().getDeviceURI().toString());
		assertNull(traps.poll(500, TimeUnit.MILLISECONDS), "one trap only");
	}

	@Test
	void newTrapConfigurationTakesEffectAlsoWithoutAlarms() throws Exception {
		gsm.setPluginConfiguration(handle, null, config(5, "v2c", A));
		gsm.setPluginConfiguration(handle, null, config(6, "v1", A));
		assertEquals(Null.noSuchInstance, get(TABLE + "4.5"), "the old number's row goes");
		assertEquals("-4", get(TABLE + "4.6").toString(), "the alarms are under the new number");
		dispatch(A, 10, 40);
		PDUv1 trap = (PDUv1) traps.poll(5, TimeUnit.SECONDS);
		assertEquals(6, trap.getSpecificTrap());
		assertEquals(new OID(TRAPS), trap.getEnterprise());

		MiniSnmpAgentPluginUIFactory.Config none = config(6, "v2c");
		none.alarms = null;
		gsm.setPluginConfiguration(handle, null, none);
		assertEquals("v2c", ((MiniSnmpAgentPluginUIFactory.Config) gsm.getPluginConfiguration(handle, null)).version);
		dispatch(B, 10, 40);
		assertEquals(TRAPS + ".0.6", value(traps.poll(5, TimeUnit.SECONDS), "1.3.6.1.6.3.1.1.4.1.0"), "no alarms: all alarms");
		assertNull(traps.poll(500, TimeUnit.MILLISECONDS), "its own action event sends no trap");
		gsm.setPluginConfiguration(handle, null, config(6, "v2c"));
	}

	@Test
	void extraTrapAddressesBecomeExtraPlugins() throws Exception {
		MemoryXMLResource stored = new MemoryXMLResource("stored");
		stored.setContent("<traps><alarm>daq://local/slot 1#not a URI</alarm><alarm>" + B + "</alarm><previousState>10</previousState><nextState>40</nextState><trapNumber>9</trapNumber>"
				+ "<trapAddress>127.0.0.1</trapAddress><trapVersion>v1</trapVersion><trapAddress>127.0.0.1</trapAddress><trapVersion>v2c</trapVersion></traps>");
		MiniSnmpAgentPlugin plugin = new MiniSnmpAgentPlugin();
		assertTrue(plugin.init(stored, gsm));
		assertEquals(1, ((String) stored.getContent()).split("<trapAddress>").length - 1, "this one keeps the first target");
		PluginHandle[] handles = gsm.getPluginHandles(MiniSnmpAgentPlugin.class.getName());
		assertEquals(2, handles.length);
		dispatch(B, 10, 40);
		List<Integer> versions = new ArrayList<Integer>();
		for (int i = 0; i < 2; i++) {
			PDU trap = traps.poll(5, TimeUnit.SECONDS);
			versions.add(trap.getType());
		}
		versions.sort(null);
		assertEquals(List.of(PDU.V1TRAP, PDU.TRAP), versions);
		plugin.destroy(stored);
		gsm.destroyPlugin(handles[1]);
	}

	@Test
	void dialogEditsTheConfiguration() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		gsm.setPluginConfiguration(handle, null, config(5, "v1", A));
		PluginUIRoleObject role = new PluginUIRoleObject();
		role.serviceItem = new ServiceItem(null, remote(gsm), null);
		role.alarms = config(0, null, B).alarms;
		role.alreadySaved = true;
		JDialogFactory factory = (JDialogFactory) gsm.getPluginUIFactory(handle, "javax.swing", MainUI.ROLE).get();
		JDialog dialog = factory.getJDialog(role);
		List<Component> all = components(dialog.getContentPane(), new ArrayList<Component>());
		JList<?> previous = (JList<?>) all.stream().filter(c -> c instanceof JList).findFirst().get();
		List<Component> fields = all.stream().filter(c -> c instanceof JTextField).toList();
		JTextField number = (JTextField) fields.get(0);
		JComboBox<?> version = (JComboBox<?>) all.stream().filter(c -> c instanceof JComboBox).findFirst().get();
		assertEquals(List.of(10), previous.getSelectedValuesList());
		assertEquals(7, previous.getModel().getSize());
		assertEquals("5", number.getText());
		assertEquals("v1", version.getSelectedItem());
		assertEquals("127.0.0.1", ((JTextField) fields.get(1)).getText(), "the destination");
		AbstractButton apply = (AbstractButton) find(all, c -> c instanceof AbstractButton && "Apply".equals(((AbstractButton) c).getText()));
		SwingUtilities.invokeAndWait(() -> dialog.setVisible(true));

		SwingUtilities.invokeAndWait(() -> number.setText("100000"));
		SwingUtilities.invokeLater(apply::doClick);
		Window error = null;
		for (int i = 0; i < 50 && error == null; i++) {
			Thread.sleep(100);
			error = Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog
					&& "Invalid SNMP trap number".equals(((JDialog) w).getTitle())).findFirst().orElse(null);
		}
		assertNotNull(error, "a trap number out of 1-99999 is refused");
		Window shown = error;
		SwingUtilities.invokeAndWait(shown::dispose);
		assertTrue(dialog.isDisplayable(), "the dialog stays open");

		SwingUtilities.invokeAndWait(() -> {
			number.setText("42");
			version.setSelectedItem("v2c");
			previous.setSelectedIndex(1);
			apply.doClick();
		});
		MiniSnmpAgentPluginUIFactory.Config set = (MiniSnmpAgentPluginUIFactory.Config) gsm.getPluginConfiguration(handle, null);
		assertEquals(42, set.trapNumber);
		assertEquals("v2c", set.version);
		assertEquals(List.of(20), set.previousState);
		assertEquals(B, set.alarms[0].getURI().toString());
		assertEquals("-4", get(TABLE + "4.42").toString());
		assertFalse(dialog.isDisplayable(), "OK closes the dialog");
	}

	/** The server as a client reaches it: arguments and results are copies. */
	static Object remote(Object server) {
		return Proxy.newProxyInstance(MiniSnmpAgentTest.class.getClassLoader(), new Class<?>[] { com.briberia.icontrol.gsm.common.GSMServer.class },
				(proxy, method, args) -> {
					Object result = method.invoke(server, args == null ? null : new MarshalledObject<Object[]>(args).get());
					return result == null ? null : new MarshalledObject<Object>(result).get();
				});
	}

	static List<Component> components(Container container, List<Component> all) {
		for (Component component : container.getComponents()) {
			all.add(component);
			if (component instanceof Container) {
				components((Container) component, all);
			}
		}
		return all;
	}

	static Component find(List<Component> all, Predicate<Component> test) {
		return all.stream().filter(test).findFirst().get();
	}
}
