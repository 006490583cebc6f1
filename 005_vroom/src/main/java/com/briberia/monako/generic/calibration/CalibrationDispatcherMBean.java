package com.briberia.monako.generic.calibration;

import org.apache.commons.lang.ClassUtils;

/**
 * Takes calibration values of the measures, reached over JMX.
 */
public interface CalibrationDispatcherMBean {

	String MBEAN_NAME = ClassUtils.getPackageName(CalibrationDispatcherMBean.class) + ":name=CalibrationDispatcher";

	/**
	 * @param uid the measure's id
	 * @param value the calibration value
	 * @param unit its unit
	 */
	void dispatchCalibration(String uid, double value, String unit);
}
