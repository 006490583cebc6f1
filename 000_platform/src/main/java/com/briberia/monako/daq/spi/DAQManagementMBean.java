package com.briberia.monako.daq.spi;

/**
 * Management of the DAQ of a card, reached remotely.
 */
public interface DAQManagementMBean
{
	String MBEAN_NAME = "com.briberia.monako.daq.spi:name=DAQManagement";

	/**
	 * Sets the calibration of a probe.
	 * @param uid the probe id.
	 * @param value the calibration value.
	 * @param unit the unit of the value.
	 */
	void setCalibration(String uid, double value, String unit);
}
