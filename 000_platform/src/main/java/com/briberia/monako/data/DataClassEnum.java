package com.briberia.monako.data;

/**
 * The kind of a piece of data, as given to data service listeners and descriptors.
 */
public enum DataClassEnum
{
	CLUSTER, FRAME, SLOT, CARD, ENTITY, PROPERTY, EDID
}
