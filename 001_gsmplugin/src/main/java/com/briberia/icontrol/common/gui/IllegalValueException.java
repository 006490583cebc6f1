package com.briberia.icontrol.common.gui;

/**
 * Thrown when an input field holds a value that is not allowed.
 */
public class IllegalValueException extends Exception {
	private static final long serialVersionUID = 1L;

	public IllegalValueException(String message) {
		super(message);
	}
}
