package com.briberia.monako.data;

import java.util.Collection;

/**
 * A card in a slot: its own statuses, its entities, its properties and the EDIDs of its outputs.
 */
public interface Card extends Data
{
	Collection<Data> getStatusCollection();

	Entity[] getEntityDataArray();

	/**
	 * @return the property of that name (e.g. "packageNumber"), null if the card has none.
	 */
	Data getProperty(String name);

	EDID[] getEDIDs();
}
