package com.briberia.monako.sam.hat;

import java.net.URI;

/**
 * A block of the equipment: a card, a slot, a port or a device, in a tree.
 */
public class BlockObject
{
	/**
	 * What the block is: its model type and its URI.
	 */
	public static final class Descriptor
	{
		private final Class<?> type;
		private final URI uri;

		public Descriptor(Class<?> type, URI uri)
		{
			this.type = type;
			this.uri = uri;
		}

		public Class<?> getType()
		{
			return type;
		}

		public URI getUri()
		{
			return uri;
		}
	}

	private final Descriptor descriptor;
	private final BlockObject parent;

	public BlockObject(Descriptor descriptor, BlockObject parent)
	{
		this.descriptor = descriptor;
		this.parent = parent;
	}

	public Descriptor getDescriptor()
	{
		return descriptor;
	}

	/**
	 * @return the block holding this one, null at the top.
	 */
	public BlockObject getParent()
	{
		return parent;
	}
}
