package com.briberia.monako.dao;

/**
 * No DAO can be had for a bean type or a frame address. Unchecked, like {@link DAOException},
 * and unrelated to it.
 */
public class DAOManagerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DAOManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
