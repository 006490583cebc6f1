package com.briberia.adapter.vroom.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.server.mbeans.FederationServerMBean;
import com.briberia.adapter.vroom.server.mbeans.HeadsManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.LayoutManager;
import com.briberia.adapter.vroom.server.mbeans.LayoutManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.RoomsManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.commons.lang.Serviceable;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;
import com.briberia.monako.generic.calibration.CalibrationDispatcherMBean;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * On a headless card (a card that drives no wall): VroomServerService, made and
 * started as the executive does, registers the headless alarm dispatcher and no calibration
 * dispatcher, and its stop unregisters every name. No head runs: the heads' connectors are free
 * ports.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeadlessVroomServerTest {

	static final String ROOM = "6f1c2a10-0000-4000-8000-000000000001";
	static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	static Serviceable service;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("com.briberia.commons.lang.NativeInfo.headless", "true");
		System.setProperty("com.briberia.store.directory", Files.createTempDirectory("vroom-headless").toString());
		for (int n = 0; n < 2; n++) {
			try (ServerSocket free = new ServerSocket(0)) {
				System.setProperty("com.briberia.adapters.vroom.jmxurlhead" + n,
						"service:jmx:rmi://%/jndi/rmi://127.0.0.1:" + free.getLocalPort() + "/jmxrmi");
			}
		}
		service = (Serviceable) Class.forName(VroomServerService.class.getName()).getConstructor().newInstance();
		service.start(new String[0]);
	}

	@Test
	@Order(1)
	void aHeadlessCardRegistersTheHeadlessAlarmDispatcher() throws Exception {
		assertEquals("com.briberia.adapter.vroom.server.mbeans.VroomHeadlessAlarmDispatcher",
				server.getMBeanInfo(new ObjectName(AlarmDispatcherMBean.MBEAN_NAME)).getClassName());
		assertFalse(server.isRegistered(new ObjectName(CalibrationDispatcherMBean.MBEAN_NAME)));
		assertEquals(1, VroomFactory.getInstance().getVroomManager().getRoomsShortNames().length);
	}

	@Test
	@Order(2)
	void anUnknownRoomOrLayoutIsReportedAsAVroomException() throws Exception {
		LayoutManagerMBean layouts = LayoutManager.getInstance();
		assertEquals(VroomException.DOES_NOT_EXIST,
				assertThrows(VroomException.class, () -> layouts.saveLayout("http://127.0.0.1/store/LAYOUT/x", "nowhere")).getErrorCode());
		assertEquals(VroomException.DOES_NOT_EXIST,
				assertThrows(VroomException.class, () -> layouts.hideFullscreen("6f1c2a10-0000-4000-8000-000000000031", "nowhere")).getErrorCode());
		assertThrows(VroomException.class, () -> layouts.loadLayout("http://127.0.0.1/store/LAYOUT/x", ROOM));
	}

	@Test
	@Order(3)
	void stopUnregistersEveryName() throws Exception {
		service.stop();
		for (String name : new String[] { AlarmDispatcherMBean.MBEAN_NAME, LayoutManagerMBean.MBEAN_NAME, RoomsManagerMBean.MBEAN_NAME,
				XAdminMBean.MBEAN_NAME, HeadsManagerMBean.MBEAN_NAME, FederationServerMBean.MBEAN_NAME }) {
			assertFalse(server.isRegistered(new ObjectName(name)), name);
		}
	}
}
