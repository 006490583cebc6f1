package com.briberia.adapter.gsmplugin.daq;

import java.util.Date;

import org.apache.commons.lang.ClassUtils;

/**
 * Management interface of the embedded DAQ plugin.
 */
public interface EmbeddedDAQPluginMBean {	
	/**
	 * Object name built from the class, e.g.
	 * com.briberia.adapter.gsmplugin.daq:name=EmbeddedDAQPlugin; the plugin constructor registers
	 * under it.
	 */
	final static String MBEAN_NAME = ClassUtils.getPackageName(EmbeddedDAQPlugin.class) + ":name="+ClassUtils.getShortClassName(EmbeddedDAQPlugin.class);
	
	public int countAlarmCrossDifferencesWithDAQ();
	
	public void dumpAlarmURIs(String aFile);
	
	public int getQueueSize();
	public int getQueueCapacity();
	public int getHighWaterMark();
	public Date getTimestampDate();
	

}
