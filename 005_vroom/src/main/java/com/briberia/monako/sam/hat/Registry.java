package com.briberia.monako.sam.hat;

import com.briberia.commons.util.URINode;

import java.util.HashMap;
import java.util.Map;

/**
 * The blocks of the equipment by URI.
 */
public class Registry
{
	private final Map<String, BlockObject> blocks = new HashMap<String, BlockObject>();

	/**
	 * @return the block at that URI, null if there is none.
	 */
	public synchronized BlockObject getBlock(URINode uri)
	{
		return blocks.get(uri.getURIString());
	}

	public synchronized void add(BlockObject block) throws DuplicateEntryException
	{
		String uri = block.getDescriptor().getUri().toString();
		if (blocks.containsKey(uri))
		{
			throw new DuplicateEntryException("There is already a block at " + uri);
		}
		blocks.put(uri, block);
	}

	/**
	 * Removes the block and the ports under it.
	 */
	public synchronized void remove(BlockObject block)
	{
		blocks.values().removeIf(b -> b == block || b.getParent() == block && b instanceof PortBlock);
	}
}
