package com.briberia.icontrol.gsm.common;

import java.io.Serializable;

/**
 * What is known of an alarm beyond its descriptor: labels, source, comments and where its device
 * sits, for the log.
 */
public class MetaDataValues implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String alarmURI;
	private final String deviceURI;
	private final String deviceClass;
	private final String label;
	private final String shortLabel;
	private final String source;
	private final String comments;
	private final String frame;
	private final String rack;
	private final String slot;
	private final String customInfo;

	public MetaDataValues(String alarmURI, String deviceURI, String deviceClass, String label, String shortLabel, String source, String comments,
			String frame, String rack, String slot, String customInfo) {
		this.alarmURI = alarmURI;
		this.deviceURI = deviceURI;
		this.deviceClass = deviceClass;
		this.label = label;
		this.shortLabel = shortLabel;
		this.source = source;
		this.comments = comments;
		this.frame = frame;
		this.rack = rack;
		this.slot = slot;
		this.customInfo = customInfo;
	}

	public String getDeviceURI() {
		return deviceURI;
	}

	public String getDeviceClass() {
		return deviceClass;
	}

	public String getLabel() {
		return label;
	}

	public String getShortLabel() {
		return shortLabel;
	}

	public String getSource() {
		return source;
	}

	public String getComments() {
		return comments;
	}

	public String getFrame() {
		return frame;
	}

	public String getRack() {
		return rack;
	}

	public String getSlot() {
		return slot;
	}

	public String getCustomInfo() {
		return customInfo;
	}
}
