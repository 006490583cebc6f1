package com.briberia.monako.data;

/**
 * The timings read from a monitor's EDID, in pixels and lines.
 */
public interface EDIDInfo
{
	int getHActive();

	int getVActive();

	int getHBlankStart();

	int getHBlankEnd();

	int getHSyncStart();

	int getHSyncEnd();

	int getVBlankStart();

	int getVBlankEnd();

	int getVSyncStart();

	int getVSyncEnd();

	/**
	 * @return bit 0 horizontal, bit 1 vertical sync positive.
	 */
	int getSyncPolarity();

	boolean isInterlaced();
}
