/*
 * Stand-in for the hardware: the operations by which a run plays the frame's cards (a card pulled
 * or pushed in, a status changing), registered with the platform MBean server by FrameCardsService.
 */
package com.briberia.monako.daq.stub;

/**
 * Operations on the cards played by the card stand-in.
 */
public interface FrameCardsMBean
{
	String MBEAN_NAME = "com.briberia.monako.daq.stub:name=FrameCards";

	/**
	 * Inserts the card that the frame description puts in that slot.
	 * @throws IllegalArgumentException when the slot is unknown, takes no card or holds one already.
	 */
	void insertCard(int hardSlotId);

	/**
	 * @throws IllegalArgumentException when the slot is unknown or empty.
	 */
	void removeCard(int hardSlotId);

	/**
	 * Changes a status, a property or an EDID timing of a present card.
	 * @param uri the URI of the status, e.g. daq://127.0.0.1/master/slot3/card/input1#videoLoss.
	 * @param level the new level (10 normal, 30 error).
	 * @param text the new text of a textual status; ignored for the others.
	 * @throws IllegalArgumentException when there is no such status.
	 */
	void setStatus(String uri, int level, String text);
}
