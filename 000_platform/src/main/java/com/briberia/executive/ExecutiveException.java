package com.briberia.executive;

/**
 * The executive cannot be had (its settings or service definitions are missing or invalid).
 */
public class ExecutiveException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExecutiveException(String message) {
		super(message);
	}

	public ExecutiveException(String message, Throwable cause) {
		super(message, cause);
	}
}
