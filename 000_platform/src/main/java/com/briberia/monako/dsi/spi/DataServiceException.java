package com.briberia.monako.dsi.spi;

/**
 * A listener could not be bound or unbound.
 */
public class DataServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataServiceException(String message)
	{
		super(message);
	}
}
