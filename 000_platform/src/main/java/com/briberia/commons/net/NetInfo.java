package com.briberia.commons.net;

import com.briberia.commons.lang.FrameSettings;

/**
 * The place of this card in the frame's network.
 */
public final class NetInfo {

	/** The frame's master, as a (hard) slot number; kept up to date by the services manager. */
	public static final String MASTER_SLOT_PROPERTY = "com.briberia.executive.MasterSlot";

	/** Our (hard) slot number. */
	public static final String HARD_SLOT_PROPERTY = "com.briberia.executive.hardslotnumber";

	static {
		FrameSettings.load();
	}

	private NetInfo() {
	}

	/**
	 * @return true when this card is the frame's master, i.e. the master slot is our slot
	 */
	public static boolean isMaster() {
		Integer master = Integer.getInteger(MASTER_SLOT_PROPERTY);
		Integer ours = Integer.getInteger(HARD_SLOT_PROPERTY);
		return master != null && master.equals(ours);
	}
}
