package com.briberia.adapter.vroom.proxy.mbeans;

import com.briberia.commons.management.Pokable;

import javax.management.NotificationEmitter;

import org.apache.commons.lang.ClassUtils;

/**
 * <p>
 * MBean Interface for the EDID Detection service.
 * </p>
 * 
 *<pre>
 *   <u>Events</u>:
 *     javax.management.Notification
 *   <u>Operations</u>:
 *     <b>String getDetectedResolutionSettingsUUID(int screenNumber)</b>
 *         get the resolutionSettings UUID set for detection on a head screen
 *          
 *     <b>void setDetectedResolutionSettingsUUID(int screenNumber, String rsUUID)</b>
 *         set the resolutionSettings UUID to detect on a head screen
 *</pre>
 * @see javax.management.Notification
 */
public interface EDIDDetectionMBean extends NotificationEmitter, Pokable {
	/** Name of the MBean which will be published in the local JMX server */
	public static final String MBEAN_NAME = ClassUtils.getPackageName(EDIDDetectionMBean.class)+":name=EDIDDetectorService";
	
	/**
	 * @param screenNumber head screen number
	 * @return the ResolutionSettings UUID set for detection on the specified head screen
	 */
	public String getDetectedResolutionSettingsUUID(int screenNumber);
	
	/**
	 * @param screenNumber head screen number
	 * @param rsUUID resolutionSettings UUID to detect, or null for automatic detection
	 */
	public void setDetectedResolutionSettingsUUID(int screenNumber, String rsUUID);
}
