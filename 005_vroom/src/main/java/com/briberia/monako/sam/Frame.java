package com.briberia.monako.sam;

/**
 * A frame of the equipment layout and its slots.
 */
public class Frame
{
	private final String id;
	private final Slot[] slots;

	public Frame(String id, Slot[] slots)
	{
		this.id = id;
		this.slots = slots;
	}

	public Slot[] getSlotArray()
	{
		return slots.clone();
	}

	public String getId()
	{
		return id;
	}
}
