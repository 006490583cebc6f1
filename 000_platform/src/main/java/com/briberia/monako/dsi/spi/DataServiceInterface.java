package com.briberia.monako.dsi.spi;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;

/**
 * The data service (DSI): events on the slots, cards, properties and EDIDs of the equipment.
 */
public interface DataServiceInterface
{
	/**
	 * The listener gets the data of that class at that URI, then each change: for a slot, each
	 * card inserted or removed. The binding stays when the data goes and comes back.
	 * @throws DataServiceException when the data at that URI is not of that class.
	 */
	void bindListener(URINode uri, DataListener listener, DataClassEnum dataClass) throws DataServiceException;

	/**
	 * @throws DataServiceException when the listener is not bound at that URI.
	 */
	void unBindListener(URINode uri, DataListener listener) throws DataServiceException;
}
