package com.briberia.monako.dao.constraints;

/**
 * A bean was refused because it breaks a rule of its store.
 */
public class DataConstraintException extends Exception {

	private static final long serialVersionUID = 1L;

	private final DataConstraintErrorEnum error;

	public DataConstraintException(DataConstraintErrorEnum error, String message) {
		super(message);
		this.error = error;
	}

	public DataConstraintErrorEnum getError() {
		return error;
	}
}
