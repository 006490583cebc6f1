package com.briberia.monako.dao.constraints;

/**
 * The rule a refused bean broke.
 */
public enum DataConstraintErrorEnum {
	/** Another bean of the same type has the same path and friendly name. */
	PATH_AND_FRIENDLY_NAME_NOT_UNIQUE,
	/** Another bean of the same type has the same friendly name. */
	FRIENDLY_NAME_NOT_UNIQUE
}
