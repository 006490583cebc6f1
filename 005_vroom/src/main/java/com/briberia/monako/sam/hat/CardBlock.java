package com.briberia.monako.sam.hat;

import com.briberia.monako.sam.Card;

import java.net.URI;

/**
 * A card, in the slot that holds it.
 */
public class CardBlock extends BlockObject
{
	public CardBlock(URI uri, SlotBlock slot)
	{
		super(new Descriptor(Card.class, uri), slot);
	}

	public SlotBlock getSlotBlock()
	{
		return (SlotBlock) getParent();
	}
}
