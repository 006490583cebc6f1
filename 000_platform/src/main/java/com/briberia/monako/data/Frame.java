package com.briberia.monako.data;

/**
 * A frame of the cluster and its slots.
 */
public interface Frame extends Data
{
	Slot[] getSlotArray();

	/**
	 * @return the slot of that hard id, null if the frame has none.
	 */
	Slot getSlot(int hardSlotId);

	/**
	 * @return the frame id; "slave" is frame B of a cluster.
	 */
	String getId();
}
