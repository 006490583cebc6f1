package com.briberia.monako.dao;

/**
 * No bean answers the given UUID, path or friendly name.
 */
public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String message) {
		super(message);
	}
}
