package com.briberia.monako.daq.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.stub.FrameCardsMBean;
import com.briberia.monako.daq.stub.FrameCardsService;
import com.briberia.monako.data.BulkDataListener;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.TextStatus;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceInterface;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The DAQ and the DSI, as served by the card stand-in and played through its MBean.
 */
class FrameCardsTest
{
	private static final String INPUT_CARD = "daq://127.0.0.1/master/slot1/card";
	private static final FrameCardsService service = new FrameCardsService();
	private static FrameCardsMBean cards;

	/** Collects what a listener is handed. */
	private static class Collector implements DataListener, BulkDataListener
	{
		final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

		public void handle(Data data, Object arg)
		{
			got.add(data);
		}

		public void handleDataLoss(Data data)
		{
			got.add("lost " + data.getURI().getURIString());
		}

		public void handle(Data[] data)
		{
			got.add(Arrays.asList(data));
		}

		Object next() throws InterruptedException
		{
			return got.poll(5, TimeUnit.SECONDS);
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		service.start(null);
		cards = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(FrameCardsMBean.MBEAN_NAME),
				FrameCardsMBean.class);
	}

	@AfterAll
	static void stop()
	{
		service.stop();
	}

	@Test
	void daqListenerGetsStatusThenItsChange() throws Exception
	{
		DAQBridge daq = DAQManager.getDAQFactory().getDAQBridge();
		URINode uri = URITreeNode.create(INPUT_CARD + "/input1#videoLoss");
		Collector listener = new Collector();

		daq.bindListener(listener, uri);
		assertEquals(StatusState.LEVEL_NORMAL, ((Status) listener.next()).getStatusState());
		cards.setStatus(uri.getURIString(), 30, null);
		assertEquals(30, ((Status) listener.next()).getStatusState().getValue());

		daq.unbindListener(listener, uri);
		cards.setStatus(uri.getURIString(), 10, null);
		assertNull(listener.got.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	void cardInsertedAndRemovedReachesSlotListeners() throws Exception
	{
		DataServiceInterface dsi = DSIManager.getDSIFactory().getDataService();
		URINode slotUri = URITreeNode.create("daq://127.0.0.1/master/slot11");
		Collector listener = new Collector();

		dsi.bindListener(slotUri, listener, DataClassEnum.SLOT);
		assertFalse(((Slot) listener.next()).isCardPresent());
		cards.insertCard(11);
		Slot slot = (Slot) listener.next();
		assertEquals("1", slot.getCardId());
		assertEquals("12", ((TextStatus) slot.getCard().getProperty("packageNumber")).getText());
		cards.removeCard(11);
		slot = (Slot) listener.next();
		assertFalse(slot.isCardPresent());
		assertNull(slot.getCardId());
		dsi.unBindListener(slotUri, listener);
	}

	@Test
	void onDemandStatusIsAcquiredWhileActivated() throws Exception
	{
		DAQBridge daq = DAQManager.getDAQFactory().getDAQBridge();
		URINode uri = URITreeNode.create(INPUT_CARD + "/input1#audioSilence");
		Collector bulk = new Collector();
		daq.bindBulkStatusListener(bulk);
		for (Object data : (List<?>) bulk.next())
		{
			assertNotEquals(uri, ((Status) data).getURI(), "only the acquired statuses come at first");
		}
		assertFalse(Arrays.asList(daq.getActiveStatusURIs()).contains(uri));

		daq.activate(uri, this);
		Status status = (Status) ((List<?>) bulk.next()).get(0);
		assertEquals(uri, status.getURI());
		assertFalse(status.isDisabled());
		assertTrue(Arrays.asList(daq.getActiveStatusURIs()).contains(uri));
		daq.deactivate(uri, this);
		assertTrue(((Status) ((List<?>) bulk.next()).get(0)).isDisabled());
		daq.unbindBulkStatusListener(bulk);
	}
}
