package com.briberia.monako.sam.hat.spi;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.DeviceModel;
import com.briberia.monako.data.bean.equipmentlayout.DeviceNetworkBean;
import com.briberia.monako.data.bean.equipmentlayout.EquipmentLayoutBean;
import com.briberia.monako.data.bean.equipmentlayout.LinkBean;
import com.briberia.monako.sam.Frame;
import com.briberia.monako.sam.Slot;
import com.briberia.monako.sam.hat.BlockObject;
import com.briberia.monako.sam.hat.CardBlock;
import com.briberia.monako.sam.hat.DeviceBlock;
import com.briberia.monako.sam.hat.DuplicateEntryException;
import com.briberia.monako.sam.hat.PortBlock;
import com.briberia.monako.sam.hat.Registry;
import com.briberia.monako.sam.hat.SlotBlock;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The physical configuration of the equipment: its frames, slots, cards and ports as the equipment
 * layout in the store gives them, the devices linked to it and the cables of the device network.
 * <p>
 * The layout ({@link EquipmentLayoutBean#getLayout()}) has one line per element, after which come
 * the ports of that element; '#' starts a comment:
 * <pre>
 * equipment &lt;uri&gt;                   the equipment (the frame's own device)
 * frame &lt;id&gt;                        a frame; "slave" is frame B
 * slot &lt;hardId&gt; &lt;logicalId&gt; [card]  a slot of the last frame, with a card or not
 * port &lt;name&gt; [&lt;physical&gt;]          a port of the equipment or of the last card
 * </pre>
 * URIs: frame &lt;equipment&gt;/&lt;id&gt;, slot .../slot&lt;hardId&gt;, card .../card, port
 * &lt;holder&gt;/port:&lt;name&gt;; a device agent.&lt;model id&gt;://local/&lt;uuid&gt;, and its ports
 * are those the device network's links name.
 */
public class EquipmentPhysicalConfiguration
{
	private static final String PORT = "/port:";

	/**
	 * The equipment and its cluster of frames.
	 */
	public static final class Equipment
	{
		private final Cluster cluster = new Cluster();

		public Cluster getCluster()
		{
			return cluster;
		}
	}

	public static final class Cluster
	{
		private final List<Frame> frames = new ArrayList<Frame>();

		public List<Frame> getFrames()
		{
			return Collections.unmodifiableList(frames);
		}
	}

	/**
	 * The blocks of the cluster.
	 */
	public static final class ClusterTable
	{
		private final Registry registry = new Registry();

		public Registry getRegistry()
		{
			return registry;
		}
	}

	private final Equipment equipment = new Equipment();
	private final ClusterTable clusterTable = new ClusterTable();
	private final List<DeviceBlock> devices = new ArrayList<DeviceBlock>();

	/**
	 * @throws IllegalArgumentException when the layout is missing or wrong.
	 */
	public EquipmentPhysicalConfiguration(EquipmentLayoutBean layout)
	{
		String text = layout.getLayout();
		if (text == null)
		{
			throw new IllegalArgumentException("The equipment layout is empty");
		}
		Registry registry = clusterTable.getRegistry();
		DeviceBlock equipmentDevice = null;
		BlockObject frame = null;
		String frameId = null;
		List<Slot> slots = new ArrayList<Slot>();
		BlockObject portHolder = null;
		int number = 0;
		try
		{
			for (String line : text.split("\n"))
			{
				number++;
				String[] word = line.replaceFirst("#.*", "").trim().split("\\s+");
				if (word[0].isEmpty())
				{
					continue;
				}
				if (!word[0].equals("equipment") && equipmentDevice == null)
				{
					throw new IllegalArgumentException("the layout must start with its equipment");
				}
				switch (word[0])
				{
				case "equipment":
					equipmentDevice = new DeviceBlock(new URI(word[1]), null, new URI(word[1]).getHost(), "/");
					registry.add(equipmentDevice);
					portHolder = equipmentDevice;
					break;
				case "frame":
					addFrame(frameId, slots);
					frameId = word[1];
					slots = new ArrayList<Slot>();
					frame = new BlockObject(new BlockObject.Descriptor(Frame.class, uri(equipmentDevice, "/" + frameId)), equipmentDevice);
					registry.add(frame);
					portHolder = null;
					break;
				case "slot":
					Slot slot = new Slot(Integer.valueOf(word[1]), Integer.valueOf(word[2]));
					slots.add(slot);
					SlotBlock slotBlock = new SlotBlock(uri(frame, "/slot" + slot.getHardId()), frame, slot);
					registry.add(slotBlock);
					portHolder = null;
					if (word.length > 3 && word[3].equals("card"))
					{
						portHolder = new CardBlock(uri(slotBlock, "/card"), slotBlock);
						registry.add(portHolder);
					}
					break;
				case "port":
					registry.add(new PortBlock(uri(portHolder, PORT + word[1]), portHolder, equipmentDevice,
							word.length > 2 ? word[2] : null));
					break;
				default:
					throw new IllegalArgumentException("unknown element " + word[0]);
				}
			}
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Wrong equipment layout at line " + number + ": " + e.getMessage(), e);
		}
		addFrame(frameId, slots);
	}

	private void addFrame(String frameId, List<Slot> slots)
	{
		if (frameId != null)
		{
			equipment.cluster.frames.add(new Frame(frameId, slots.toArray(new Slot[0])));
		}
	}

	private static URI uri(BlockObject holder, String child)
	{
		return URI.create(holder.getDescriptor().getUri() + child);
	}

	public Equipment getEquipment()
	{
		return equipment;
	}

	public ClusterTable getClusterTable()
	{
		return clusterTable;
	}

	/**
	 * Adds a device linked to the equipment; its agent is of the data group of its model.
	 * @throws DuplicateEntryException when a device of that uuid is there already.
	 */
	public synchronized DeviceBlock createDevice(String friendlyName, DeviceModel model, String uuid) throws DuplicateEntryException
	{
		DeviceBlock device = new DeviceBlock(URI.create("agent." + model.getId() + "://local/" + uuid), model.getId(), uuid,
				"/" + friendlyName);
		clusterTable.getRegistry().add(device);
		devices.add(device);
		return device;
	}

	/**
	 * Takes the device and its ports out.
	 */
	public synchronized void removeDevice(DeviceBlock device)
	{
		clusterTable.getRegistry().remove(device);
		devices.remove(device);
	}

	/**
	 * Adds the device ports that the network's links name, on the devices there are.
	 */
	public synchronized void setDeviceNetworkBean(DeviceNetworkBean network)
	{
		Registry registry = clusterTable.getRegistry();
		for (LinkBean link : network.getLinkBeans())
		{
			for (String port : new String[] { link.getPortAURI(), link.getPortBURI() })
			{
				int at = port.lastIndexOf(PORT);
				if (at < 0 || registry.getBlock(URITreeNode.create(port)) != null)
				{
					continue;
				}
				for (DeviceBlock device : devices)
				{
					if (device.getDescriptor().getUri().toString().equals(port.substring(0, at)))
					{
						try
						{
							registry.add(new PortBlock(URI.create(port), device, device, port.substring(at + PORT.length())));
						}
						catch (DuplicateEntryException e)
						{
							// cannot happen: looked up above
						}
					}
				}
			}
		}
	}
}
