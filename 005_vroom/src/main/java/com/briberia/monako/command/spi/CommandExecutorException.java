package com.briberia.monako.command.spi;

/**
 * A command could not be delivered to its card.
 */
public class CommandExecutorException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandExecutorException(String message) {
		super(message);
	}

	public CommandExecutorException(String message, Throwable cause) {
		super(message, cause);
	}
}
