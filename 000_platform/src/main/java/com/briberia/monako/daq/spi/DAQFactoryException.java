package com.briberia.monako.daq.spi;

/**
 * No DAQ bridge can be had.
 */
public class DAQFactoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DAQFactoryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
