package com.briberia.monako.daq.spi;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.BulkDataListener;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Equipment;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.descriptor.DataDescriptor;

/**
 * The data acquisition (DAQ) of the equipment: its data tree, and the statuses of its cards as
 * they are acquired.
 */
public interface DAQBridge
{
	/**
	 * URI schemes of the data served by the DAQ.
	 */
	String[] SUPPORTED_SCHEMES = { "daq" };

	/**
	 * @return the name of the kind of equipment (the device class of its alarms).
	 */
	String getEquipmentName() throws DAQException;

	Equipment getEquipmentData() throws DAQException;

	/**
	 * @return the descriptor of the data at that URI, null if there is no such data.
	 */
	DataDescriptor getDataDescriptor(URINode uri) throws DAQException;

	Slot getSlotData(int hardSlotId) throws DAQException;

	/**
	 * @return the URI of the system, the top of the data tree.
	 */
	URINode getSystemURI() throws DAQException;

	/**
	 * @return the URIs of the statuses being acquired.
	 */
	URINode[] getActiveStatusURIs() throws DAQException;

	/**
	 * The listener gets the statuses being acquired, then each change, in batches.
	 */
	void bindBulkStatusListener(BulkDataListener listener) throws DAQException;

	void unbindBulkStatusListener(BulkDataListener listener) throws DAQException;

	/**
	 * The listener gets the data at that URI, then each change; a status it is bound to is
	 * acquired while it stays bound.
	 */
	void bindListener(DataListener listener, URINode uri) throws DAQException;

	void unbindListener(DataListener listener, URINode uri) throws DAQException;

	/**
	 * @return the current data at that URI, or null when it is not there yet; then the listener
	 *         gets it once it arrives.
	 */
	Data getData(DataListener listener, URINode uri) throws DAQException;

	/**
	 * The status at that URI is acquired for this consumer until {@link #deactivate}.
	 */
	void activate(URINode uri, Object consumer) throws DAQException;

	void deactivate(URINode uri, Object consumer) throws DAQException;
}
