package com.briberia.icontrol.gsm.common;

import java.io.Serializable;

/**
 * A folder of the alarm tree, named by its path.
 */
public interface AlarmFolder extends Serializable {

	String[] getPath();

	/** @return the last element of the path */
	String getFriendlyName(String locale);
}
