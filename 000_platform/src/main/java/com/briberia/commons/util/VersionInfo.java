package com.briberia.commons.util;

import com.briberia.commons.lang.FrameSettings;

/**
 * The version of the installed software.
 */
public final class VersionInfo {

	/** The setting holding the version when the software does not run from its packaged jar. */
	public static final String VERSION_PROPERTY = "com.briberia.commons.util.VersionInfo.softwareVersion";

	static {
		FrameSettings.load();
	}

	private VersionInfo() {
	}

	/**
	 * @return the version of the jar's manifest, else the setting, else null
	 */
	public static String getSoftwareVersion() {
		String version = VersionInfo.class.getPackage().getImplementationVersion();
		return version != null ? version : System.getProperty(VERSION_PROPERTY);
	}
}
