package com.briberia.monako.dao;

/**
 * A failure of the store itself (file, encoding, remote access). Unchecked: callers read beans
 * without guarding every call.
 */
public class DAOException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DAOException(String message) {
		super(message);
	}

	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}
