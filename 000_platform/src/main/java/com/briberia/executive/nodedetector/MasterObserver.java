package com.briberia.executive.nodedetector;

import java.net.InetAddress;

/**
 * Told of the nodes (cards running an executive) that join or leave the frame.
 */
public interface MasterObserver {

	void addNode(InetAddress node, int logicalSlotId);

	/**
	 * @param node the node's address, or null when only its slot is known
	 */
	void removeNode(InetAddress node, int logicalSlotId);
}
