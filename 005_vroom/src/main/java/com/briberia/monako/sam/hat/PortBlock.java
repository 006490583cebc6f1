package com.briberia.monako.sam.hat;

import java.net.URI;

/**
 * A port of a card, of the frame or of a device, which a link joins to another.
 */
public class PortBlock extends BlockObject
{
	/**
	 * The connector behind the port.
	 */
	public static final class Port
	{
		private final String physical;

		public Port(String physical)
		{
			this.physical = physical;
		}

		/**
		 * @return the name of the connector on its machine (e.g. /dev/ttyS0), null if it has none.
		 */
		public String getPhysical()
		{
			return physical;
		}
	}

	private final DeviceBlock device;
	private final Port port;

	/**
	 * @param holder the card or device the port is on.
	 * @param device the device the port belongs to: the device itself, or the frame's for a card.
	 */
	public PortBlock(URI uri, BlockObject holder, DeviceBlock device, String physical)
	{
		super(new Descriptor(Port.class, uri), holder);
		this.device = device;
		this.port = new Port(physical);
	}

	public DeviceBlock getDevice()
	{
		return device;
	}

	public Port getPort()
	{
		return port;
	}
}
