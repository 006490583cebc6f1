package com.briberia.monako.dao;

/**
 * The store refuses writes. Declared by {@link BeanDAO#update}; the file store of this program is
 * always writable, so it never throws it.
 */
public class ReadOnlyException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReadOnlyException(String message) {
		super(message);
	}
}
