package com.briberia.monako.sam.hat;

import com.briberia.monako.data.DeviceModel;

import java.net.URI;

/**
 * A device: the frame itself, or a device linked to it.
 */
public class DeviceBlock extends BlockObject
{
	/**
	 * The data group of the agent that serves the device.
	 */
	public static final class DataGroup
	{
		private final String id;

		public DataGroup(String id)
		{
			this.id = id;
		}

		/**
		 * @return the group id, null for a device without an agent (the frame).
		 */
		public String getId()
		{
			return id;
		}
	}

	private final DataGroup dataGroup;
	private final String uid;
	private final String path;

	public DeviceBlock(URI uri, String dataGroupId, String uid, String path)
	{
		super(new Descriptor(DeviceModel.class, uri), null);
		this.dataGroup = new DataGroup(dataGroupId);
		this.uid = uid;
		this.path = path;
	}

	public DataGroup getDataGroup()
	{
		return dataGroup;
	}

	public String getUID()
	{
		return uid;
	}

	/**
	 * @return the path of the device by friendly name, e.g. "/Router".
	 */
	public String getPath()
	{
		return path;
	}
}
