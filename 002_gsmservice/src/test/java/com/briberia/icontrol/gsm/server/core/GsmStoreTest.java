package com.briberia.icontrol.gsm.server.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briberia.adapter.gsmservice.GSMServerFactory;
import com.briberia.commons.lang.Serviceable;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.server.scheduling.ScheduleOpModeAction;
import com.briberia.icontrol.scheduling.ScheduleEntry;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.StringHolder;
import com.briberia.monako.data.bean.icontrol.IcontrolXmlResourceBean;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;
import org.xmldb.api.modules.XMLResource;

/**
 * The alarm server's data in the store, as the executive starts the server: its XML:DB database
 * and its schedules.
 */
class GsmStoreTest {

	static final String SCHEDULES = "/iControl:/db/briberia/gsm/schedules";

	@TempDir
	static Path dir;
	static GSMServer server;

	@BeforeAll
	static void startTheServer() throws Exception {
		System.setProperty("com.briberia.store.directory", dir.toString());
		Serviceable service = (Serviceable) Class.forName("com.briberia.adapter.gsmservice.EmbeddedGSMExecutiveService").getConstructor().newInstance();
		service.start(new String[0]);
		server = GSMServerFactory.getInstance().getGSMServer();
	}

	@Test
	void xmlDbListsGetsStoresAndRemovesResourcesAndChildCollections() throws Exception {
		Collection db = DatabaseManager.getCollection("xmldb:iControl:/db/test");
		Collection cfg = db.getChildCollection("cfg");
		XMLResource a = (XMLResource) cfg.createResource("a", XMLResource.RESOURCE_TYPE);
		assertNull(a.getContent());
		a.setContent("<a>1</a>");
		cfg.storeResource(a);
		Collection cfg2 = db.getChildCollection("cfg2");
		XMLResource b = (XMLResource) cfg2.createResource("b", XMLResource.RESOURCE_TYPE);
		b.setContent("<b/>");
		cfg2.storeResource(b);

		assertArrayEquals(new String[] { "a" }, cfg.listResources());
		assertEquals("<a>1</a>", cfg.getResource("a").getContent());
		assertArrayEquals(new String[] { "cfg", "cfg2" }, db.listChildCollections());
		assertArrayEquals(new String[0], cfg.listChildCollections(), "a sibling is no child");

		((CollectionManagementService) db.getService("CollectionManagementService", "1.0")).removeCollection("cfg2");
		assertArrayEquals(new String[] { "cfg" }, db.listChildCollections());
		cfg.removeResource(cfg.getResource("a"));
		assertArrayEquals(new String[0], cfg.listResources());
		assertNull(cfg.getResource("a"));

		// a resource the store refuses (made twice, then stored twice) is reported to the caller
		XMLResource first = (XMLResource) cfg.createResource("c", XMLResource.RESOURCE_TYPE);
		XMLResource second = (XMLResource) cfg.createResource("c", XMLResource.RESOURCE_TYPE);
		first.setContent("<c>1</c>");
		cfg.storeResource(first);
		second.setContent("<c>2</c>");
		assertThrows(XMLDBException.class, () -> cfg.storeResource(second));
	}

	static ScheduleEntry entry(String name, String uri) {
		ScheduleEntry entry = new ScheduleEntry();
		entry.setId(8);
		entry.setName(name);
		for (boolean peer : new boolean[] { false, true }) {
			ScheduleOpModeAction action = new ScheduleOpModeAction();
			action.setAlarmDescriptors(new AlarmDescriptor[] { new AlarmDescriptorImpl(URI.create(uri), "Video loss", new String[] { "Input 1" }, "card", null, 0) });
			if (peer) {
				entry.setPeerAction(action);
			} else {
				entry.setAction(action);
			}
		}
		entry.setSubjects(((ScheduleOpModeAction) entry.getAction()).getAlarmDescriptors());
		return entry;
	}

	@Test
	void schedulesAreSavedOnTheMasterAndReloadedOnAStoreChangeWithTheirUrisResolved() throws Exception {
		GSMSchedulerDelegate delegate = server.schedulerDelegate;
		delegate.manager.loadEntries(List.of(entry("Night", "daq://127.0.0.1/master/slot1/card/input1#videoLoss")), false);
		delegate.saveSchedules();
		BeanDAO<IcontrolXmlResourceBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN);
		IcontrolXmlResourceBean stored = dao.retrieve(dao.getUUID(SCHEDULES, "schedules"));
		String xml = stored.getXmlResourceContent().getString();
		assertTrue(xml.contains("daq://local/master/slot1/card/input1#videoLoss") && !xml.contains("127.0.0.1"), xml);

		System.setProperty("com.briberia.executive.MasterSlot", "9");
		try {
			// a slave stores nothing, and takes the schedules another card stored
			delegate.manager.loadEntries(List.of(entry("Day", "daq://127.0.0.1/master/slot1/card/input1#videoLoss")), false);
			delegate.saveSchedules();
			assertEquals(xml, dao.retrieve(stored.getUUID()).getXmlResourceContent().getString());
			StringHolder holder = new StringHolder();
			holder.setString(xml.replace("Night", "Weekend"));
			stored.setXmlResourceContent(holder);
			dao.update(stored);
			ScheduleEntry reloaded = null;
			for (int i = 0; i < 100 && !(reloaded = delegate.manager.getEntry(8L)).getName().equals("Weekend"); i++) {
				Thread.sleep(100);
			}
			assertEquals("Weekend", reloaded.getName());
			assertEquals("daq://127.0.0.1/master/slot1/card/input1#videoLoss",
					((ScheduleOpModeAction) reloaded.getPeerAction()).getAlarmDescriptors()[0].getURI().toString());
		} finally {
			System.setProperty("com.briberia.executive.MasterSlot", "10");
		}
	}
}
