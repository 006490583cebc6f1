package com.briberia.executive;

import com.briberia.executive.nodedetector.MasterObserver;
import com.briberia.executive.service.ServiceDefinition;
import com.briberia.executive.service.ServiceExecutive;

import java.net.InetAddress;
import java.util.List;

/**
 * The executive of a card: runs its services and knows the nodes of the frame.
 */
public interface Executive {

	/** The services of the frame, run on this card. */
	List<ServiceDefinition> getFrameServices();

	/** The services run for devices (started on demand for a device's URI). */
	List<ServiceDefinition> getDeviceServices();

	/**
	 * @return the address of the card in the logical slot, or null when unknown
	 */
	InetAddress getInetAddress(int logicalSlotId);

	/** The frame's own address, held by its master. */
	InetAddress getMachineAddress();

	int getOurLogicalSlotId();

	/** The address of this card. */
	InetAddress getLocalInetAddress();

	/**
	 * Adds the observer; it is told at once of the nodes already known.
	 */
	void registerMasterObserver(MasterObserver observer);

	ServiceExecutive getServiceExecutive();
}
