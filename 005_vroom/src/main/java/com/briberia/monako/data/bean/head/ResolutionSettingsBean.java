package com.briberia.monako.data.bean.head;

import java.util.Arrays;

import com.briberia.monako.data.bean.Bean;

/**
 * A display resolution: its timings in pixels and lines, its frequency in Hz x 100 (5994 for
 * 59.94 Hz) and sync polarity. Filed under <code>/</code>. Equal when all values are.
 */
public class ResolutionSettingsBean extends Bean implements Cloneable {

	private static final long serialVersionUID = 1L;

	private short frequency;
	private short syncPolarity;
	private boolean interlace;
	private short horizontalActive;
	private short horizontalBlankStart;
	private short horizontalBlankEnd;
	private short horizontalSyncStart;
	private short horizontalSyncEnd;
	private short verticalActive;
	private short verticalBlankStart;
	private short verticalBlankEnd;
	private short verticalSyncStart;
	private short verticalSyncEnd;

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private Object[] values() {
		return new Object[] { getUUID(), getPath(), getFriendlyName(), frequency, syncPolarity, interlace,
				horizontalActive, horizontalBlankStart, horizontalBlankEnd, horizontalSyncStart, horizontalSyncEnd,
				verticalActive, verticalBlankStart, verticalBlankEnd, verticalSyncStart, verticalSyncEnd };
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ResolutionSettingsBean && Arrays.equals(values(), ((ResolutionSettingsBean) o).values());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values());
	}

	public short getFrequency() {
		return frequency;
	}

	public void setFrequency(short frequency) {
		this.frequency = frequency;
	}

	public short getSyncPolarity() {
		return syncPolarity;
	}

	public void setSyncPolarity(short syncPolarity) {
		this.syncPolarity = syncPolarity;
	}

	public boolean isInterlace() {
		return interlace;
	}

	public void setInterlace(boolean interlace) {
		this.interlace = interlace;
	}

	public short getHorizontalActive() {
		return horizontalActive;
	}

	public void setHorizontalActive(short horizontalActive) {
		this.horizontalActive = horizontalActive;
	}

	public short getHorizontalBlankStart() {
		return horizontalBlankStart;
	}

	public void setHorizontalBlankStart(short horizontalBlankStart) {
		this.horizontalBlankStart = horizontalBlankStart;
	}

	public short getHorizontalBlankEnd() {
		return horizontalBlankEnd;
	}

	public void setHorizontalBlankEnd(short horizontalBlankEnd) {
		this.horizontalBlankEnd = horizontalBlankEnd;
	}

	public short getHorizontalSyncStart() {
		return horizontalSyncStart;
	}

	public void setHorizontalSyncStart(short horizontalSyncStart) {
		this.horizontalSyncStart = horizontalSyncStart;
	}

	public short getHorizontalSyncEnd() {
		return horizontalSyncEnd;
	}

	public void setHorizontalSyncEnd(short horizontalSyncEnd) {
		this.horizontalSyncEnd = horizontalSyncEnd;
	}

	public short getVerticalActive() {
		return verticalActive;
	}

	public void setVerticalActive(short verticalActive) {
		this.verticalActive = verticalActive;
	}

	public short getVerticalBlankStart() {
		return verticalBlankStart;
	}

	public void setVerticalBlankStart(short verticalBlankStart) {
		this.verticalBlankStart = verticalBlankStart;
	}

	public short getVerticalBlankEnd() {
		return verticalBlankEnd;
	}

	public void setVerticalBlankEnd(short verticalBlankEnd) {
		this.verticalBlankEnd = verticalBlankEnd;
	}

	public short getVerticalSyncStart() {
		return verticalSyncStart;
	}

	public void setVerticalSyncStart(short verticalSyncStart) {
		this.verticalSyncStart = verticalSyncStart;
	}

	public short getVerticalSyncEnd() {
		return verticalSyncEnd;
	}

	public void setVerticalSyncEnd(short verticalSyncEnd) {
		this.verticalSyncEnd = verticalSyncEnd;
	}
}
