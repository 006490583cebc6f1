package com.briberia.monako.parser.spi;

/**
 * Thrown by a parser that cannot take the data given to it.
 */
public class TextParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public TextParserException() {
	}
}
