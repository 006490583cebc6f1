package com.briberia.monako.dao;

/**
 * A bean with the same UUID is already stored.
 */
public class AlreadyExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlreadyExistException(String message) {
		super(message);
	}
}
