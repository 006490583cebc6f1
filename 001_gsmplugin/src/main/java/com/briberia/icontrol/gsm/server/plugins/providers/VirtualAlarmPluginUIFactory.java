package com.briberia.icontrol.gsm.server.plugins.providers;

import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.MetaDataValues;

import java.io.Serializable;
import java.util.Map;

/**
 * The settings exchanged with the virtual alarm plug-in's editor.
 */
public class VirtualAlarmPluginUIFactory implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The configuration of one virtual alarm. */
	public static class Config implements Serializable {

		private static final long serialVersionUID = 1L;

		public String name;
		public String uuid;
		public String[] path;
		/** "OR" or "AND" */
		public String statusLogic;
		/** "null", "errors" or "concatenate" */
		public String textLogic;
		public boolean forIncident;
		public boolean noLog;
		public boolean createTemplate;
		public String templateName;
		/** The sub-alarms and their contributions (-1: their own status). */
		public Map<AlarmDescriptor, Integer> subAlarms;
		public MetaDataValues metaDataValues;
	}
}
