/*
 * Stand-in for the hardware: the data of the frame's cards (slots, cards, their statuses,
 * properties and EDIDs) as the card stand-in FrameCards serves them through the DAQ and DSI
 * interfaces. Built from the frame description file, not from real cards.
 */
package com.briberia.monako.daq.stub;

import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Cluster;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.EDID;
import com.briberia.monako.data.Entity;
import com.briberia.monako.data.Equipment;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.TextStatus;
import com.briberia.monako.data.descriptor.DataDescriptor;
import com.briberia.monako.data.entity.EDIDData;
import com.briberia.monako.data.entity.ProbingData;
import com.briberia.monako.sam.Model;
import com.briberia.monako.sam.StatusProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The data tree of the frame's cards. Each element is its own descriptor, with its model element
 * as SAM context.
 */
final class CardData
{
	private CardData()
	{
	}

	/** The status giving whether an EDID was read. */
	private static final String EDID_PRESENCE = "edidPresence";

	static String attr(Element e, String name, String def)
	{
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	static List<Element> children(Element e, String tag)
	{
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag))
			{
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	/**
	 * Base of every element: data and descriptor at once.
	 */
	abstract static class Item implements Data, DataDescriptor
	{
		final URINode uri;
		final String name;
		final Item parent;
		final DataClassEnum dataClass;
		final Model model;

		Item(Item parent, String uri, String name, DataClassEnum dataClass, Model model)
		{
			this.parent = parent;
			this.uri = URITreeNode.create(uri);
			this.name = name;
			this.dataClass = dataClass;
			this.model = model;
		}

		public URINode getURI()
		{
			return uri;
		}

		public String getFriendlyName()
		{
			return name;
		}

		public Item getParent()
		{
			return parent;
		}

		public boolean isProbingData()
		{
			return false;
		}

		public Object getSamContext()
		{
			return model;
		}

		public DataClassEnum getDataClass()
		{
			return dataClass;
		}

		/**
		 * @return what a listener is handed: the element itself, or a copy of its current value.
		 */
		Data event()
		{
			return this;
		}

		/**
		 * Adds this element and those below it.
		 */
		void collect(List<Item> into)
		{
			into.add(this);
		}

		public String toString()
		{
			return uri.getURIString();
		}
	}

	/**
	 * The equipment, which is one cluster of frames.
	 */
	static final class ClusterItem extends Item implements Equipment, Cluster
	{
		final String equipmentName;
		final List<FrameItem> frames = new ArrayList<FrameItem>();

		ClusterItem(Element e)
		{
			super(null, "daq://" + attr(e, "host", "127.0.0.1"), attr(e, "name", "Frame"), DataClassEnum.CLUSTER,
					new Model(attr(e, "path", "///" + attr(e, "name", "Frame"))));
			equipmentName = attr(e, "equipment", name);
		}

		public Cluster getCluster()
		{
			return this;
		}

		public Frame[] getFrameArray()
		{
			return frames.toArray(new Frame[0]);
		}
	}

	static final class FrameItem extends Item implements Frame
	{
		final String id;
		final Map<Integer, SlotItem> slots = new LinkedHashMap<Integer, SlotItem>();

		FrameItem(ClusterItem cluster, Element e)
		{
			super(cluster, cluster.uri.getURIString() + "/" + e.getAttribute("id"), attr(e, "name", e.getAttribute("id")),
					DataClassEnum.FRAME, new Model(attr(e, "path", "")));
			id = e.getAttribute("id");
		}

		public Slot[] getSlotArray()
		{
			return slots.values().toArray(new Slot[0]);
		}

		public Slot getSlot(int hardSlotId)
		{
			return slots.get(hardSlotId);
		}

		public String getId()
		{
			return id;
		}
	}

	static final class SlotItem extends Item implements Slot
	{
		final int hardId;
		/** The description of the card that this slot takes when a card is inserted; null for none. */
		final Element cardModel;
		volatile CardItem card;

		SlotItem(FrameItem frame, int hardId, Element cardModel)
		{
			super(frame, frame.uri.getURIString() + "/slot" + hardId, "Slot " + hardId, DataClassEnum.SLOT, new Model(""));
			this.hardId = hardId;
			this.cardModel = cardModel;
		}

		private SlotItem(SlotItem current)
		{
			super(current.parent, current.uri.getURIString(), current.name, current.dataClass, current.model);
			hardId = current.hardId;
			cardModel = current.cardModel;
			card = current.card;
		}

		public Integer getHardSlotId()
		{
			return hardId;
		}

		public boolean isCardPresent()
		{
			return card != null;
		}

		public Card getCard()
		{
			return card;
		}

		public String getCardId()
		{
			CardItem c = card;
			Data id = c == null ? null : c.getProperty("cardID");
			return id == null ? null : ((TextStatus) id).getText();
		}

		/** A slot event shows the card that was there when it was sent. */
		Data event()
		{
			return new SlotItem(this);
		}
	}

	static final class CardItem extends Item implements Card
	{
		final List<StatusItem> statuses = new ArrayList<StatusItem>();
		final List<EntityItem> entities = new ArrayList<EntityItem>();
		final Map<String, StatusItem> properties = new LinkedHashMap<String, StatusItem>();
		final List<EdidItem> edids = new ArrayList<EdidItem>();

		CardItem(SlotItem slot, Element e)
		{
			super(slot, slot.uri.getURIString() + "/card", attr(e, "name", e.getAttribute("id")), DataClassEnum.CARD,
					new Model(attr(e, "path", "/")));
			for (Element s : children(e, "status"))
			{
				statuses.add(new StatusItem(this, s, true));
			}
			for (Element s : children(e, "property"))
			{
				properties.put(s.getAttribute("id"), new StatusItem(this, s, false));
			}
			for (Element s : children(e, "entity"))
			{
				entities.add(new EntityItem(this, s));
			}
			for (Element s : children(e, "edid"))
			{
				edids.add(new EdidItem(this, s));
			}
		}

		public Collection<Data> getStatusCollection()
		{
			return new ArrayList<Data>(statuses);
		}

		public Entity[] getEntityDataArray()
		{
			return entities.toArray(new Entity[0]);
		}

		public Data getProperty(String propertyName)
		{
			return properties.get(propertyName);
		}

		public EDID[] getEDIDs()
		{
			return edids.toArray(new EDID[0]);
		}

		/**
		 * @return the statuses of the card and of its entities, those that raise alarms.
		 */
		List<StatusItem> allStatuses()
		{
			List<StatusItem> all = new ArrayList<StatusItem>(statuses);
			for (EntityItem entity : entities)
			{
				entity.addStatuses(all);
			}
			return all;
		}

		void collect(List<Item> into)
		{
			into.add(this);
			into.addAll(statuses);
			into.addAll(properties.values());
			for (EntityItem entity : entities)
			{
				entity.collect(into);
			}
			for (EdidItem edid : edids)
			{
				edid.collect(into);
			}
		}
	}

	static final class EntityItem extends Item implements ProbingData
	{
		final List<StatusItem> statuses = new ArrayList<StatusItem>();
		final List<EntityItem> entities = new ArrayList<EntityItem>();

		EntityItem(Item parent, Element e)
		{
			super(parent, parent.uri.getURIString() + "/" + e.getAttribute("id"), attr(e, "name", e.getAttribute("id")),
					DataClassEnum.ENTITY, new Model(attr(e, "path", attr(e, "name", e.getAttribute("id")) + "/")));
			for (Element s : children(e, "status"))
			{
				statuses.add(new StatusItem(this, s, true));
			}
			for (Element s : children(e, "entity"))
			{
				entities.add(new EntityItem(this, s));
			}
		}

		public Collection<Data> getStatusCollection()
		{
			return new ArrayList<Data>(statuses);
		}

		public Entity[] getSubEntityArray()
		{
			return entities.toArray(new Entity[0]);
		}

		void addStatuses(List<StatusItem> into)
		{
			into.addAll(statuses);
			for (EntityItem entity : entities)
			{
				entity.addStatuses(into);
			}
		}

		void collect(List<Item> into)
		{
			into.add(this);
			into.addAll(statuses);
			for (EntityItem entity : entities)
			{
				entity.collect(into);
			}
		}
	}

	/**
	 * The EDID of one output: a presence status, and a text status per timing.
	 */
	static final class EdidItem extends Item implements EDID, EDIDData
	{
		final int signal;
		final Map<String, StatusItem> values = new LinkedHashMap<String, StatusItem>();

		EdidItem(CardItem card, Element e)
		{
			super(card, card.uri.getURIString() + "/edid" + e.getAttribute("signal"), "EDID " + e.getAttribute("signal"),
					DataClassEnum.EDID, new Model(""));
			signal = Integer.parseInt(e.getAttribute("signal"));
			boolean present = Boolean.parseBoolean(attr(e, "present", "true"));
			values.put(EDID_PRESENCE, new StatusItem(this, EDID_PRESENCE, present ? 10 : 30, null));
			NamedNodeMap timings = e.getAttributes();
			for (int i = 0; i < timings.getLength(); i++)
			{
				Attr a = (Attr) timings.item(i);
				if (!a.getName().equals("signal") && !a.getName().equals("present"))
				{
					values.put(a.getName(), new StatusItem(this, a.getName(), 10, a.getValue()));
				}
			}
		}

		public int getSignalNumber()
		{
			return signal;
		}

		public Status getStatus(String statusName)
		{
			return values.get(statusName);
		}

		void collect(List<Item> into)
		{
			into.add(this);
			into.addAll(values.values());
		}
	}

	/**
	 * A status or a property: a level, and a text for a textual one. An on-demand status is only
	 * acquired while activated.
	 */
	static final class StatusItem extends Item implements TextStatus
	{
		final boolean onDemand;
		volatile StatusState state;
		volatile String text;
		volatile long timestamp = System.currentTimeMillis();
		/** Set when its card is removed. */
		volatile boolean removed;
		/** Whether a consumer or a DAQ listener asks for it. */
		volatile boolean active;

		/**
		 * @param alarm true for a status of the card or an entity, false for a property.
		 */
		StatusItem(Item parent, Element e, boolean alarm)
		{
			super(parent, parent.uri.getURIString() + "#" + e.getAttribute("id"), attr(e, "name", e.getAttribute("id")),
					DataClassEnum.PROPERTY, new StatusProperty(attr(e, "path", attr(e, "name", e.getAttribute("id"))),
							Boolean.parseBoolean(attr(e, "visible", String.valueOf(alarm))), alarm));
			onDemand = Boolean.parseBoolean(attr(e, "onDemand", "false"));
			state = StatusState.valueOf(Integer.parseInt(attr(e, "level", "10")));
			text = e.hasAttribute("text") ? e.getAttribute("text") : null;
		}

		StatusItem(Item parent, String id, int level, String text)
		{
			super(parent, parent.uri.getURIString() + "#" + id, id, DataClassEnum.PROPERTY, new StatusProperty(id, false, false));
			onDemand = false;
			state = StatusState.valueOf(level);
			this.text = text;
		}

		private StatusItem(StatusItem current)
		{
			super(current.parent, current.uri.getURIString(), current.name, current.dataClass, current.model);
			onDemand = current.onDemand;
			state = current.state;
			text = current.text;
			timestamp = current.timestamp;
			removed = current.removed;
			active = current.active;
		}

		public boolean isProbingData()
		{
			return true;
		}

		public boolean isDisabled()
		{
			return removed || (onDemand && !active);
		}

		public StatusState getStatusState()
		{
			return state;
		}

		public long getTimestamp()
		{
			return timestamp;
		}

		public long getPackedTimecode()
		{
			return 0;
		}

		public boolean isTextual()
		{
			return text != null;
		}

		public String getText()
		{
			return text;
		}

		/** A status event holds the value it was sent with. */
		Data event()
		{
			return new StatusItem(this);
		}

		public String toString()
		{
			return super.toString() + " " + state + (text == null ? "" : " '" + text + "'") + (isDisabled() ? " disabled" : "");
		}
	}
}
