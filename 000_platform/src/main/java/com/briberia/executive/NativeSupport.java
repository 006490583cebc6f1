package com.briberia.executive;

import com.briberia.commons.lang.FrameSettings;

/**
 * The card's own hardware values, from the frame settings.
 */
public final class NativeSupport {

	static {
		FrameSettings.load();
	}

	private NativeSupport() {
	}

	/**
	 * @return the hard slot number of this card (<code>com.briberia.executive.hardslotnumber</code>)
	 */
	public static int getOurSlotId() {
		return Integer.parseInt(System.getProperty("com.briberia.executive.hardslotnumber"));
	}
}
