/*
 * Holds one head's presentation settings, fixed at construction from a ResolutionSettingsBean: the
 * X11 rotation value, the frame rate, and a width and height swapped for rotated heads. The
 * comparison methods let a caller check a new configuration against the previous one. equals
 * detects any relevant change, while isRotationNeeded and isResizeNeeded pick out the specific
 * kind of reconfiguration to apply.
 */
package com.briberia.adapter.vroom.proxy.mbeans;

import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.head.HeadBean.SdiDisplayMode;
import com.briberia.monako.data.bean.head.HeadBean.SdiResolution;
import com.briberia.monako.data.bean.head.ResolutionSettingsBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates information to properly initialize and parametrize x11 head for presentation.
 */
public class X11HeadInfo {

	private final int headNumber;
	private final double frameRate;
	private final String x11Rotation;
	private final int width;
	private final int height;
	private final String roomUuid;
	private final ResolutionSettingsBean resolutionSettings;
	private final SdiResolution sdiResolution;
	private final SdiDisplayMode sdiDisplayMode;
	private final HeadBean headBean;
	
	public static final String X11_NO_ROTATION = "0";
	public static final String X11_CW_ROTATION = "90";
	public static final String X11_CCW_ROTATION = "270";
	
	/**
	 * A name outside the three keys, including null, makes the constructor store a null rotation.
	 * equals and isRotationNeeded treat that null as a value of its own.
	 */
	private static final Map<String, String> resolutionMapping = new HashMap<String, String>();

	// maps the rotation names of the head configuration to X11 rotation values
	static {
		resolutionMapping.put("normal",  X11_NO_ROTATION);
		resolutionMapping.put("90 degree clockwise",  X11_CW_ROTATION);
		resolutionMapping.put("90 degree counterclockwise",  X11_CCW_ROTATION);
	}
	
	public X11HeadInfo(int headNumber, boolean rotated, ResolutionSettingsBean resolutionSettings, String x11Rotation, String roomUuid, String sdiResolution, String sdiDisplayMode, HeadBean headBean)
	{
		this.headNumber = headNumber;
		this.x11Rotation = resolutionMapping.get(x11Rotation);
		// The frequency is divided by 100, so a stored 5994 gives 59.94 frames per second.
		this.frameRate = resolutionSettings.getFrequency()/100.0;
		
		// A rotated head swaps the active sizes: 1920 horizontal by 1080 vertical becomes 1080
		// wide and 1920 tall.
		this.width = rotated ? (int)resolutionSettings.getVerticalActive() : (int)resolutionSettings.getHorizontalActive();
		this.height = rotated ? (int)resolutionSettings.getHorizontalActive() : (int)resolutionSettings.getVerticalActive();
		
		this.resolutionSettings = resolutionSettings;
		this.roomUuid = roomUuid;
		// Both SDI strings are turned into SdiResolution and SdiDisplayMode values by static
		// lookups, and equals compares those values with ==.
		this.sdiResolution = SdiResolution.getSdiResolution(sdiResolution);
		this.sdiDisplayMode = SdiDisplayMode.getSdiDisplayMode(sdiDisplayMode);
		this.headBean = headBean;
	}

	/**
	 * Get the name of the corresponding WallControl
	 * service MBean name (e.g. "Head 0").
	 * @return MBean name used by this head.
	 */
	public String getHeadWallServiceName() {
		return "Head " + headNumber;
	}

	/**
	 * 
	 * @return X11 display name of this head (e.g. ":0.0")
	 */
	public String getDisplayName() {
		// The head number selects the X11 screen of display 0, so head 2 gives ":0.2".
		return ":0." + headNumber;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getX11Rotation() {
		return x11Rotation;
	}
	
	/**
	 * @return the headNumber
	 */
	public int getHeadNumber() {
		return headNumber;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}
		
		X11HeadInfo d = (X11HeadInfo) o;
		// Frame rates count as equal when they differ by less than 0.01, and rotation and room
		// UUID are compared null-safely. headBean plays no part in equality.
		boolean result = (d.getHeight() == getHeight()) &&
					(d.getWidth() == getWidth()) &&
					(Math.abs(d.getFrameRate() - getFrameRate()) < 0.01) &&
					(d.getX11Rotation() == null ? getX11Rotation() == null : d.getX11Rotation().equals(getX11Rotation())) &&
					(d.getHeadNumber() == getHeadNumber()) &&
					(d.resolutionSettings.equals(this.resolutionSettings)) &&
					(d.sdiResolution == this.sdiResolution) &&
					(d.sdiDisplayMode == this.sdiDisplayMode);
		
		if (d.getRoomUuid() == null) {
			result = result && getRoomUuid() == null;
		} else {
			result = result && d.getRoomUuid().equals(getRoomUuid());
		}
		
		return result;
	}
	
	public boolean isRotationNeeded(X11HeadInfo previousHead) {
		// True when exactly one of the two rotations is null, or when both are set and differ.
		return getX11Rotation() == null ? previousHead.getX11Rotation() != null : !getX11Rotation().equals(previousHead.getX11Rotation());
	}
	
	public boolean isResizeNeeded(X11HeadInfo previousHead) {
		// A frame-rate difference must exceed 0.01: 59.94 against 60.0 triggers a resize, while
		// 60.0 against 60.005 does not.
		return getWidth() != previousHead.getWidth() ||
				getHeight() != previousHead.getHeight() ||
				Math.abs(getFrameRate() - previousHead.getFrameRate()) > 0.01;
	}
	
	@Override
	public String toString() {
		return "Head number: " + this.headNumber + " " +
				getWidth()+"x"+getHeight() +
				" rotation: " + getX11Rotation() +
				" frameRate: " + getFrameRate();
	}

	public ResolutionSettingsBean getResolutionSettings() {
		return resolutionSettings;
	}
	
	public String getRoomUuid()
	{
		return roomUuid;
	}

	public SdiResolution getSdiResolution() {
		return sdiResolution;
	}

	public SdiDisplayMode getSdiDisplayMode() {
		return sdiDisplayMode;
	}

	public HeadBean getHeadBean() {
		return headBean;
	}
}
