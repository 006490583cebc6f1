package com.briberia.monako.sam.hat;

import com.briberia.monako.sam.Slot;

import java.net.URI;

/**
 * A slot of a frame.
 */
public class SlotBlock extends BlockObject
{
	private final Slot slot;

	public SlotBlock(URI uri, BlockObject frame, Slot slot)
	{
		super(new Descriptor(Slot.class, uri), frame);
		this.slot = slot;
	}

	public Slot getSlot()
	{
		return slot;
	}
}
