package com.briberia.monako.data.spi;

/**
 * A command could not be written to the cards.
 */
public class WriterException extends Exception {

	private static final long serialVersionUID = 1L;

	public WriterException(String message, Throwable cause) {
		super(message, cause);
	}
}
