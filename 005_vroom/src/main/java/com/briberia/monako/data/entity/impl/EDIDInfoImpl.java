package com.briberia.monako.data.entity.impl;

import com.briberia.monako.data.EDIDInfo;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.TextStatus;
import com.briberia.monako.data.entity.EDIDData;

/**
 * The timings of an EDID, read from its statuses of the same names ("hActive", "vSyncEnd",
 * "interlaced" and so on), each a text status holding a number or true/false. A missing timing
 * reads as 0.
 */
public class EDIDInfoImpl implements EDIDInfo
{
	private final int hActive, vActive, hBlankStart, hBlankEnd, hSyncStart, hSyncEnd;
	private final int vBlankStart, vBlankEnd, vSyncStart, vSyncEnd, syncPolarity;
	private final boolean interlaced;

	public EDIDInfoImpl(EDIDData edid)
	{
		hActive = read(edid, "hActive");
		vActive = read(edid, "vActive");
		hBlankStart = read(edid, "hBlankStart");
		hBlankEnd = read(edid, "hBlankEnd");
		hSyncStart = read(edid, "hSyncStart");
		hSyncEnd = read(edid, "hSyncEnd");
		vBlankStart = read(edid, "vBlankStart");
		vBlankEnd = read(edid, "vBlankEnd");
		vSyncStart = read(edid, "vSyncStart");
		vSyncEnd = read(edid, "vSyncEnd");
		syncPolarity = read(edid, "syncPolarity");
		Status s = edid.getStatus("interlaced");
		interlaced = s instanceof TextStatus && Boolean.parseBoolean(((TextStatus) s).getText());
	}

	private static int read(EDIDData edid, String name)
	{
		Status s = edid.getStatus(name);
		return s instanceof TextStatus ? Integer.parseInt(((TextStatus) s).getText().trim()) : 0;
	}

	public int getHActive()
	{
		return hActive;
	}

	public int getVActive()
	{
		return vActive;
	}

	public int getHBlankStart()
	{
		return hBlankStart;
	}

	public int getHBlankEnd()
	{
		return hBlankEnd;
	}

	public int getHSyncStart()
	{
		return hSyncStart;
	}

	public int getHSyncEnd()
	{
		return hSyncEnd;
	}

	public int getVBlankStart()
	{
		return vBlankStart;
	}

	public int getVBlankEnd()
	{
		return vBlankEnd;
	}

	public int getVSyncStart()
	{
		return vSyncStart;
	}

	public int getVSyncEnd()
	{
		return vSyncEnd;
	}

	public int getSyncPolarity()
	{
		return syncPolarity;
	}

	public boolean isInterlaced()
	{
		return interlaced;
	}

	public String toString()
	{
		return hActive + "x" + vActive + (interlaced ? "i" : "p") + " h " + hBlankStart + "/" + hSyncStart + "/"
				+ hSyncEnd + "/" + hBlankEnd + " v " + vBlankStart + "/" + vSyncStart + "/" + vSyncEnd + "/"
				+ vBlankEnd + " polarity " + syncPolarity;
	}
}
