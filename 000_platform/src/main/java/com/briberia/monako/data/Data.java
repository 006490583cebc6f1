package com.briberia.monako.data;

import com.briberia.commons.util.URINode;

/**
 * A piece of data acquired from the equipment: the cluster, a frame, a slot, a card, one of the
 * card's entities or a status. The data form a tree addressed by URI.
 */
public interface Data
{
	URINode getURI();

	String getFriendlyName();

	/**
	 * @return the data this one belongs to, null at the top of the tree.
	 */
	Data getParent();

	/**
	 * @return true for a value probed on a card; such data is a {@link Status}.
	 */
	boolean isProbingData();
}
