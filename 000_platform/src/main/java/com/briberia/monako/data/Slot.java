package com.briberia.monako.data;

/**
 * A slot of a frame, with the card it holds.
 */
public interface Slot extends Data
{
	Integer getHardSlotId();

	boolean isCardPresent();

	/**
	 * @return the card in the slot, null when the slot is empty.
	 */
	Card getCard();

	/**
	 * @return the card model id of the card in the slot, null when the slot is empty.
	 */
	String getCardId();
}
