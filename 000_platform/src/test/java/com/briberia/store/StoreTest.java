package com.briberia.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.briberia.monako.dao.AlreadyExistException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.dao.constraints.DataConstraintErrorEnum;
import com.briberia.monako.dao.constraints.DataConstraintException;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.federation.FederationBean;
import com.briberia.monako.data.bean.federation.FrameBean;
import com.briberia.monako.data.bean.icontrol.IcontrolXmlResourceBean;
import com.briberia.store.hibernatedb.event.DatabaseEvent;
import com.briberia.store.hibernatedb.event.DatabaseEventTypeEnum;
import com.briberia.store.hibernatedb.util.PostgresqXmlBeanListener;

/**
 * The store through the callers' path, DAOManager.getFactory().getBeanDAO(...), on a fresh
 * working directory.
 */
class StoreTest {

	@TempDir
	static Path directory;

	@BeforeAll
	static void freshStore() {
		System.setProperty(Store.DIRECTORY_PROPERTY, directory.toString());
		StoreFactory.getStoreInstance();
		StoreFactory.reinitialize();
	}

	private static BeanDAO<IcontrolXmlResourceBean> xmlDao() {
		return DAOManager.getFactory().getBeanDAO(BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN);
	}

	private static IcontrolXmlResourceBean xml(String path, String name) {
		IcontrolXmlResourceBean bean = new IcontrolXmlResourceBean();
		bean.setPath(path);
		bean.setFriendlyName(name);
		return bean;
	}

	@Test
	void beanLifeIsToldToObservers() throws Exception {
		BeanDAO<IcontrolXmlResourceBean> dao = xmlDao();
		BlockingQueue<String> told = new LinkedBlockingQueue<String>();
		Observer observer = (o, arg) -> {
			for (DatabaseEvent e : (List<DatabaseEvent>) arg) {
				if (e.getOptype() != DatabaseEventTypeEnum.UPDATEALL)
					told.add(e.getOptype() + " " + e.getUuid() + " " + (Thread.currentThread() instanceof PostgresqXmlBeanListener));
			}
		};
		dao.bindDAOListener(observer);
		try {
			String uuid = dao.create(xml("/life", "doc")).getUUID();
			assertEquals(uuid, dao.getUUIDForFriendlyName("doc"));
			assertEquals(uuid, dao.getUUID("/life", "doc"));
			IcontrolXmlResourceBean bean = dao.retrieve(uuid);
			bean.setFriendlyName("doc2");
			assertEquals("doc", dao.retrieve(uuid).getFriendlyName(), "a retrieved bean is a copy");
			dao.update(bean);
			assertEquals("doc2", dao.retrieve(uuid).getFriendlyName());
			dao.delete(uuid);
			assertTrue(!dao.exists(uuid));
			for (DatabaseEventTypeEnum op : new DatabaseEventTypeEnum[] { DatabaseEventTypeEnum.ADD, DatabaseEventTypeEnum.UPDATE,
					DatabaseEventTypeEnum.DELETE }) {
				assertEquals(op + " " + uuid + " true", told.poll(5, TimeUnit.SECONDS));
			}
		} finally {
			dao.unbindDAOListener(observer);
		}
	}

	@Test
	void shippedBeansAreThereAndChangesSurviveARestart() throws Exception {
		BeanDAO<FederationBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN);
		FederationBean federation = dao.retrieve("FederationBeanSingleton");
		assertEquals("127.0.0.1", federation.getFrames().get(0).getIpAddress());
		assertTrue(DAOManager.getFactory().getBeanDAO(BeanClassEnum.EQUIPMENT).exists("EquipmentLayoutBeanSingleton"));
		assertTrue(DAOManager.getFactory().getBeanDAO(BeanClassEnum.DEVICE_NETWORK).exists("DeviceNetworkBeanSingleton"));

		FrameBean frame = new FrameBean();
		frame.setName("second");
		frame.setIpAddress("127.0.0.2");
		federation.addFrame(frame);
		dao.update(federation);
		assertTrue(new File(directory.toFile(), "FEDERATION_BEAN.xml").exists());

		StoreFactory.reinitialize();
		assertEquals("127.0.0.2", dao.retrieve("FederationBeanSingleton").removeFrame("second").getIpAddress());
	}

	@Test
	void queryByPathGivesThatPathOnly() throws Exception {
		BeanDAO<IcontrolXmlResourceBean> dao = xmlDao();
		String a = dao.create(xml("/db/it's", "a")).getUUID();
		dao.create(xml("/db/it's/sub", "b"));
		dao.create(xml("/db", "a"));

		Bean[] found = dao.executeSqlQuery("path='/db/it''s'");
		assertEquals(1, found.length);
		assertEquals(a, found[0].getUUID());
		assertArrayEquals(new String[] { a }, dao.getUUIDs("/db/it's"));
	}

	@Test
	void missingAndDuplicateBeansAreRefused() throws Exception {
		BeanDAO<IcontrolXmlResourceBean> dao = xmlDao();
		assertThrows(NotFoundException.class, () -> dao.retrieve("no-such-uuid"));
		assertThrows(NotFoundException.class, () -> dao.getUUIDs("/nowhere", "x"));

		IcontrolXmlResourceBean bean = dao.create(xml("/dup", "one"));
		assertThrows(AlreadyExistException.class, () -> dao.create(bean));
		DataConstraintException sameName = assertThrows(DataConstraintException.class, () -> dao.create(xml("/dup", "one")));
		assertEquals(DataConstraintErrorEnum.PATH_AND_FRIENDLY_NAME_NOT_UNIQUE, sameName.getError());
	}

	@Test
	void anotherFramesStoreIsReachedOverJmx() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		LocateRegistry.createRegistry(port);
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName(Store.OBJECT_NAME);
		server.registerMBean(StoreFactory.getStoreInstance(), name);
		JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), null, server);
		connector.start();
		System.setProperty(RemoteBeanDAO.JMX_URL_PROTOTYPE_PROPERTY, "service:jmx:rmi:///jndi/rmi://@:" + port + "/jmxrmi");
		try {
			BeanDAO<FederationBean> remote = DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN, "localhost");
			assertTrue(remote instanceof java.lang.reflect.Proxy);
			assertEquals("127.0.0.1", remote.retrieve("FederationBeanSingleton").getFrames().get(0).getIpAddress());
			assertThrows(NotFoundException.class, () -> remote.retrieve("no-such-uuid"));
		} finally {
			System.clearProperty(RemoteBeanDAO.JMX_URL_PROTOTYPE_PROPERTY);
			connector.stop();
			server.unregisterMBean(name);
		}
	}
}
