package com.briberia.icontrol.gsm.common;

import java.io.Serializable;
import java.net.URI;

/**
 * Names one alarm: its URI (its identity: two descriptors of the same URI are equal), its name,
 * its folder path in the alarm tree and the device it belongs to.
 */
public interface AlarmDescriptor extends Serializable {

	URI getURI();

	/**
	 * @param locale a locale such as "en_US"; null or "" for the default name
	 */
	String getFriendlyName(String locale);

	String[] getPath();

	String getDeviceClass();

	URI getDeviceURI();

	/** @return the type flags (0x10: not logged, 0x20: incident template) */
	int getType();

	/** @return the key that sorts this alarm among its siblings */
	String getSortKey(String locale);

	/** @return the path used to sort the folders */
	String[] getSortPath();
}
