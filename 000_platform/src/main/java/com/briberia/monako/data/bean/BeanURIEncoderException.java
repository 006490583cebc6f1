package com.briberia.monako.data.bean;

/**
 * A bean URI cannot be built.
 */
public class BeanURIEncoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public BeanURIEncoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
