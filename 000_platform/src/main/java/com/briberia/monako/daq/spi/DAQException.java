package com.briberia.monako.daq.spi;

/**
 * The DAQ could not answer a request.
 */
public class DAQException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DAQException(String message)
	{
		super(message);
	}
}
