package com.briberia.monako.generic.alarms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;

/**
 * Alarm calls queued here reach an AlarmDispatcherMBean served over JMX on 127.0.0.1.
 */
class QueuedAlarmDispatcherTest {

	/** The remote dispatcher: it records each call it gets. */
	public static class Recorder implements AlarmDispatcherMBean {
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

		public void dispatch(String uri, String name, int status, String text, String[] path, String deviceClass, String deviceURI, int type) {
			calls.add(uri + " " + name + " " + status + " " + text + " " + String.join("/", path) + " " + type);
		}

		public void dispatch(String uri, int status, String text) {
			calls.add(uri + " " + status + " " + text);
		}

		public void dispatch(String uri, int status) {
			calls.add(uri + " " + status);
		}

		public void dispatch(String uri, String text) {
			calls.add(uri + " " + text);
		}

		public void unregister(String baseURI) {
			calls.add("unregister " + baseURI);
		}

		public void dispatchAlarms(Alarm[] alarms) {
			calls.add("alarms " + alarms[0].getDescriptor().getURI() + " " + alarms[0].getState());
		}

		public void poke() {
		}
	}

	@Test
	void forwardsTheQueuedCallsInOrderOverJmx() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		LocateRegistry.createRegistry(port);
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
		JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, null, server);
		connectorServer.start();
		QueuedAlarmDispatcher dispatcher = new QueuedAlarmDispatcher(url, AlarmDispatcherMBean.MBEAN_NAME, "test");
		try {
			// calls made before the dispatcher runs and before the remote MBean exists wait in the queue
			dispatcher.dispatch("jmx://a", "Alarm A", 30, "hot", new String[] { "System", "A" }, "card", "jmx://dev", 4);
			dispatcher.dispatch("jmx://a", 10);
			dispatcher.start();
			Thread.sleep(300);
			Recorder recorder = new Recorder();
			server.registerMBean(new StandardMBean(recorder, AlarmDispatcherMBean.class), new ObjectName(AlarmDispatcherMBean.MBEAN_NAME));
			dispatcher.dispatchAlarms(new Alarm[] { new AlarmImpl(new AlarmDescriptorImpl(URI.create("jmx://b")), (byte) 0, (byte) 20, 1) });
			dispatcher.unregister("jmx://");

			String[] expected = { "jmx://a Alarm A 30 hot System/A 4", "jmx://a 10", "alarms jmx://b 20", "unregister jmx://" };
			String[] got = new String[expected.length];
			for (int i = 0; i < got.length; i++) {
				got[i] = recorder.calls.poll(10, TimeUnit.SECONDS);
			}
			assertArrayEquals(expected, got);
		} finally {
			dispatcher.stop();
			connectorServer.stop();
		}
	}
}
