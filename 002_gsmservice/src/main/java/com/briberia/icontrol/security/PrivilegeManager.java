package com.briberia.icontrol.security;

import org.apache.log4j.Logger;

/**
 * Process-wide switch for the checking of user privileges. The embedded GSM service turns it off:
 * its clients are not authenticated.
 */
public class PrivilegeManager {
	private static final Logger log = Logger.getLogger(PrivilegeManager.class);

	private static PrivilegeManager instance;

	private volatile boolean securityEnabled = true;

	private PrivilegeManager() {
	}

	/**
	 * @return the single instance of this process
	 */
	public static synchronized PrivilegeManager getInstance() {
		if (instance == null) {
			instance = new PrivilegeManager();
		}
		return instance;
	}

	/**
	 * Switches privilege checking on or off for the whole process.
	 */
	public void enableSecurity(boolean enable) {
		if (securityEnabled != enable) {
			log.info("enableSecurity - privilege checking " + (enable ? "enabled" : "disabled"));
		}
		securityEnabled = enable;
	}
}
