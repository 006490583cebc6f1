package com.briberia.monako.daq.spi;

/**
 * Gives the bridge to the data acquisition of this equipment.
 */
public interface DAQFactory
{
	DAQBridge getDAQBridge() throws DAQFactoryException;
}
