package com.briberia.store.hibernatedb.event;

/**
 * What happened to the stored beans.
 */
public enum DatabaseEventTypeEnum {
	/** A bean was created. */
	ADD,
	/** A bean was changed. */
	UPDATE,
	/** A bean was deleted. */
	DELETE,
	/** All beans of the type may have changed: read them again. */
	UPDATEALL
}
