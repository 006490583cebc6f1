/*
 * Stand-in for the hardware: plays the cards of a frame for the DAQ and the DSI. The frame (its
 * slots, the cards in them with their statuses, properties and EDID timings) is read from a small
 * description file instead of the cards' own messages; an MBean operation inserts or removes a
 * card or changes a status, and the listeners hear of it as they would from a real card.
 */
package com.briberia.monako.daq.stub;

import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQManagementMBean;
import com.briberia.monako.data.BulkDataListener;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Equipment;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.descriptor.DataDescriptor;
import com.briberia.monako.dsi.spi.DataServiceException;
import com.briberia.monako.dsi.spi.DataServiceInterface;
import com.briberia.monako.sam.StatusProperty;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * The cards of the frame described in <code>frame-cards.xml</code> (beside this class), or in the
 * file named by the system property {@link #FILE_PROPERTY}. Listeners are handed their data on
 * one event thread, in the order of the changes.
 */
public final class FrameCards implements DAQBridge, DataServiceInterface, FrameCardsMBean, DAQManagementMBean
{
	private static final Log log = LogFactory.getLog(FrameCards.class);

	/** System property naming the frame description file to use instead of the shipped one. */
	public static final String FILE_PROPERTY = "com.briberia.monako.daq.stub.frame";

	private static FrameCards instance;

	private final CardData.ClusterItem cluster;
	private final Map<Integer, CardData.SlotItem> slots = new HashMap<Integer, CardData.SlotItem>();
	/** The data of the frame by URI. */
	private final Map<String, CardData.Item> items = new HashMap<String, CardData.Item>();
	/** Listeners bound through the DAQ or the DSI, by URI; they stay bound while the data go and come. */
	private final Map<String, List<DataListener>> listeners = new HashMap<String, List<DataListener>>();
	/** Listeners waiting for data that is not there yet, by URI; each is handed it once. */
	private final Map<String, List<DataListener>> waiting = new HashMap<String, List<DataListener>>();
	/** Who asks for each status to be acquired: activating consumers and DAQ listeners. */
	private final Map<String, Set<Object>> activations = new HashMap<String, Set<Object>>();
	private final List<BulkDataListener> bulkListeners = new ArrayList<BulkDataListener>();
	private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Frame cards events");
		t.setDaemon(true);
		return t;
	});

	/**
	 * @throws IllegalStateException when the frame description cannot be read.
	 */
	static synchronized FrameCards getInstance()
	{
		if (instance == null)
		{
			String file = System.getProperty(FILE_PROPERTY);
			try (InputStream in = file != null ? new FileInputStream(file) : FrameCards.class.getResourceAsStream("frame-cards.xml"))
			{
				instance = new FrameCards(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Cannot read the frame description " + (file != null ? file : "frame-cards.xml"), e);
			}
		}
		return instance;
	}

	private FrameCards(Element root)
	{
		Map<String, Element> cards = new HashMap<String, Element>();
		for (Element card : CardData.children(root, "card"))
		{
			cards.put(card.getAttribute("id"), card);
		}
		cluster = new CardData.ClusterItem(root);
		items.put(key(cluster.uri), cluster);
		for (Element f : CardData.children(root, "frame"))
		{
			CardData.FrameItem frame = new CardData.FrameItem(cluster, f);
			cluster.frames.add(frame);
			items.put(key(frame.uri), frame);
			for (Element s : CardData.children(f, "slot"))
			{
				Element card = cards.get(s.getAttribute("card"));
				if (s.hasAttribute("card") && card == null)
				{
					throw new IllegalArgumentException("No card '" + s.getAttribute("card") + "' is described");
				}
				CardData.SlotItem slot = new CardData.SlotItem(frame, Integer.parseInt(s.getAttribute("hardId")), card);
				frame.slots.put(slot.hardId, slot);
				slots.put(slot.hardId, slot);
				items.put(key(slot.uri), slot);
				if (card != null && Boolean.parseBoolean(CardData.attr(s, "present", "true")))
				{
					plug(slot);
				}
			}
		}
	}

	private static String key(URINode uri)
	{
		return uri.getURIString();
	}

	// ---- the cards, played through the MBean

	public synchronized void insertCard(int hardSlotId)
	{
		CardData.SlotItem slot = slot(hardSlotId);
		if (slot.cardModel == null || slot.card != null)
		{
			throw new IllegalArgumentException("Slot " + hardSlotId + (slot.card != null ? " holds a card already" : " takes no card"));
		}
		List<CardData.Item> added = plug(slot);
		log.info("Card '" + slot.card.getFriendlyName() + "' inserted in slot " + hardSlotId);
		send(slot);
		for (CardData.Item item : added)
		{
			send(item);
			List<DataListener> waiters = waiting.remove(key(item.uri));
			if (waiters != null)
			{
				for (DataListener listener : waiters)
				{
					deliver(listener, item);
				}
			}
		}
		sendBulk(acquired(slot.card));
	}

	public synchronized void removeCard(int hardSlotId)
	{
		CardData.SlotItem slot = slot(hardSlotId);
		CardData.CardItem card = slot.card;
		if (card == null)
		{
			throw new IllegalArgumentException("Slot " + hardSlotId + " holds no card");
		}
		slot.card = null;
		List<CardData.Item> gone = new ArrayList<CardData.Item>();
		card.collect(gone);
		for (CardData.Item item : gone)
		{
			items.remove(key(item.uri));
			if (item instanceof CardData.StatusItem)
			{
				((CardData.StatusItem) item).removed = true;
			}
		}
		log.info("Card '" + card.getFriendlyName() + "' removed from slot " + hardSlotId);
		send(slot);
		for (CardData.Item item : gone)
		{
			final Data lost = item.event();
			for (final DataListener listener : bound(item.uri))
			{
				events.execute(() -> {
					try
					{
						listener.handleDataLoss(lost);
					}
					catch (RuntimeException e)
					{
						log.error("Listener failed on the loss of " + lost, e);
					}
				});
			}
		}
		// now disabled, so their alarms go
		sendBulk(card.allStatuses());
	}

	public synchronized void setStatus(String uri, int level, String text)
	{
		CardData.Item item = items.get(key(URITreeNode.create(uri)));
		if (!(item instanceof CardData.StatusItem))
		{
			throw new IllegalArgumentException("No status at " + uri);
		}
		CardData.StatusItem status = (CardData.StatusItem) item;
		status.state = StatusState.valueOf(level);
		if (status.isTextual())
		{
			status.text = text;
		}
		status.timestamp = System.currentTimeMillis();
		log.info("Status " + status);
		send(status);
		if (status.getParent() instanceof CardData.EdidItem)
		{
			send(status.getParent());
		}
		if (isAlarm(status) && !status.isDisabled())
		{
			sendBulk(Collections.singletonList(status));
		}
	}

	/**
	 * The cards' probes keep no calibration here: it is logged.
	 */
	public void setCalibration(String uid, double value, String unit)
	{
		log.info("Calibration of " + uid + " set to " + value + " " + unit);
	}

	// ---- DAQ

	public String getEquipmentName()
	{
		return cluster.equipmentName;
	}

	public Equipment getEquipmentData()
	{
		return cluster;
	}

	public synchronized DataDescriptor getDataDescriptor(URINode uri)
	{
		return items.get(key(uri));
	}

	public synchronized Slot getSlotData(int hardSlotId) throws DAQException
	{
		if (!slots.containsKey(hardSlotId))
		{
			throw new DAQException("No slot " + hardSlotId);
		}
		return slots.get(hardSlotId);
	}

	public URINode getSystemURI()
	{
		return cluster.uri;
	}

	public synchronized URINode[] getActiveStatusURIs()
	{
		List<URINode> active = new ArrayList<URINode>();
		for (CardData.SlotItem slot : slots.values())
		{
			if (slot.card != null)
			{
				for (CardData.StatusItem status : acquired(slot.card))
				{
					active.add(status.uri);
				}
			}
		}
		return active.toArray(new URINode[0]);
	}

	public synchronized void bindBulkStatusListener(final BulkDataListener listener)
	{
		bulkListeners.add(listener);
		List<CardData.StatusItem> all = new ArrayList<CardData.StatusItem>();
		for (CardData.SlotItem slot : slots.values())
		{
			if (slot.card != null)
			{
				all.addAll(acquired(slot.card));
			}
		}
		if (!all.isEmpty())
		{
			sendBulk(listener, all);
		}
	}

	public synchronized void unbindBulkStatusListener(BulkDataListener listener) throws DAQException
	{
		if (!bulkListeners.remove(listener))
		{
			throw new DAQException("Bulk listener not bound: " + listener);
		}
	}

	public synchronized void bindListener(DataListener listener, URINode uri)
	{
		activate(uri, listener);
		bind(uri, listener);
	}

	public synchronized void unbindListener(DataListener listener, URINode uri) throws DAQException
	{
		if (!unbind(uri, listener))
		{
			throw new DAQException("Listener not bound at " + uri);
		}
		deactivate(uri, listener);
	}

	public synchronized Data getData(DataListener listener, URINode uri)
	{
		CardData.Item item = items.get(key(uri));
		if (item == null)
		{
			waiting.computeIfAbsent(key(uri), k -> new ArrayList<DataListener>()).add(listener);
			return null;
		}
		return item.event();
	}

	public synchronized void activate(URINode uri, Object consumer)
	{
		Set<Object> consumers = activations.computeIfAbsent(key(uri), k -> new HashSet<Object>());
		if (consumers.add(consumer) && consumers.size() == 1)
		{
			acquire(uri, true);
		}
	}

	public synchronized void deactivate(URINode uri, Object consumer) throws DAQException
	{
		Set<Object> consumers = activations.get(key(uri));
		if (consumers == null || !consumers.remove(consumer))
		{
			throw new DAQException(uri + " is not activated by " + consumer);
		}
		if (consumers.isEmpty())
		{
			activations.remove(key(uri));
			acquire(uri, false);
		}
	}

	// ---- DSI

	public synchronized void bindListener(URINode uri, DataListener listener, DataClassEnum dataClass) throws DataServiceException
	{
		CardData.Item item = items.get(key(uri));
		if (item != null && item.dataClass != dataClass)
		{
			throw new DataServiceException(uri + " is a " + item.dataClass + ", not a " + dataClass);
		}
		bind(uri, listener);
	}

	public synchronized void unBindListener(URINode uri, DataListener listener) throws DataServiceException
	{
		if (!unbind(uri, listener))
		{
			throw new DataServiceException("Listener not bound at " + uri);
		}
	}

	// ---- inside, called holding the lock

	private CardData.SlotItem slot(int hardSlotId)
	{
		CardData.SlotItem slot = slots.get(hardSlotId);
		if (slot == null)
		{
			throw new IllegalArgumentException("No slot " + hardSlotId);
		}
		return slot;
	}

	/**
	 * Puts the slot's card in.
	 * @return the data of the card.
	 */
	private List<CardData.Item> plug(CardData.SlotItem slot)
	{
		CardData.CardItem card = new CardData.CardItem(slot, slot.cardModel);
		List<CardData.Item> added = new ArrayList<CardData.Item>();
		card.collect(added);
		for (CardData.Item item : added)
		{
			items.put(key(item.uri), item);
			if (item instanceof CardData.StatusItem)
			{
				((CardData.StatusItem) item).active = activations.containsKey(key(item.uri));
			}
		}
		slot.card = card;
		return added;
	}

	private static boolean isAlarm(CardData.StatusItem status)
	{
		return ((StatusProperty) status.getSamContext()).isStatus();
	}

	/**
	 * @return the statuses of the card being acquired.
	 */
	private static List<CardData.StatusItem> acquired(CardData.CardItem card)
	{
		List<CardData.StatusItem> result = new ArrayList<CardData.StatusItem>();
		for (CardData.StatusItem status : card.allStatuses())
		{
			if (!status.isDisabled())
			{
				result.add(status);
			}
		}
		return result;
	}

	/**
	 * An on-demand status is acquired while someone asks for it; its start and its end are sent.
	 */
	private void acquire(URINode uri, boolean active)
	{
		CardData.Item item = items.get(key(uri));
		if (item instanceof CardData.StatusItem)
		{
			CardData.StatusItem status = (CardData.StatusItem) item;
			boolean wasDisabled = status.isDisabled();
			status.active = active;
			if (wasDisabled != status.isDisabled() && isAlarm(status))
			{
				status.timestamp = System.currentTimeMillis();
				sendBulk(Collections.singletonList(status));
			}
		}
	}

	private void bind(URINode uri, DataListener listener)
	{
		listeners.computeIfAbsent(key(uri), k -> new ArrayList<DataListener>()).add(listener);
		CardData.Item item = items.get(key(uri));
		if (item != null)
		{
			deliver(listener, item);
		}
	}

	private boolean unbind(URINode uri, DataListener listener)
	{
		List<DataListener> list = listeners.get(key(uri));
		boolean removed = list != null && list.remove(listener);
		if (list != null && list.isEmpty())
		{
			listeners.remove(key(uri));
		}
		return removed;
	}

	private List<DataListener> bound(URINode uri)
	{
		List<DataListener> list = listeners.get(key(uri));
		return list == null ? Collections.<DataListener>emptyList() : new ArrayList<DataListener>(list);
	}

	/**
	 * Hands the current value of the data to each listener bound at its URI.
	 */
	private void send(CardData.Item item)
	{
		for (DataListener listener : bound(item.uri))
		{
			deliver(listener, item);
		}
	}

	private void deliver(final DataListener listener, CardData.Item item)
	{
		final Data data = item.event();
		final DataClassEnum dataClass = item.dataClass;
		events.execute(() -> {
			try
			{
				listener.handle(data, dataClass);
			}
			catch (RuntimeException e)
			{
				log.error("Listener failed on " + data, e);
			}
		});
	}

	private void sendBulk(List<CardData.StatusItem> statuses)
	{
		if (!statuses.isEmpty())
		{
			for (BulkDataListener listener : bulkListeners)
			{
				sendBulk(listener, statuses);
			}
		}
	}

	private void sendBulk(final BulkDataListener listener, List<CardData.StatusItem> statuses)
	{
		final Data[] batch = new Data[statuses.size()];
		for (int i = 0; i < batch.length; i++)
		{
			batch[i] = statuses.get(i).event();
		}
		events.execute(() -> {
			try
			{
				listener.handle(batch);
			}
			catch (RuntimeException e)
			{
				log.error("Bulk listener failed", e);
			}
		});
	}
}
