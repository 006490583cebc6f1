package com.briberia.monako.data.bean.alarm;

import java.util.ArrayList;
import java.util.List;

import com.briberia.monako.data.bean.Bean;

/**
 * A stored virtual alarm: where it is filed, how it combines its sub-alarms, and its metadata.
 */
public class VirtualAlarmBean extends Bean {

	private static final long serialVersionUID = 1L;

	/** How the sub-alarm statuses make the virtual alarm's status; the names are the logic strings of the configurations. */
	public enum StatusLogic {
		OR, AND
	}

	/** Which text the virtual alarm shows. */
	public enum TextLogic {
		NONE, LIST_ERRORS, CONCATENATE_TEXT
	}

	private StatusLogic statusLogic;
	private TextLogic textLogic;
	private boolean incidentTemplate;
	private boolean noLog;
	private boolean globalAlarm;
	private List<SubAlarmBean> subAlarms = new ArrayList<SubAlarmBean>();
	private String metaDataLabel;
	private String metaDataShortLabel;
	private String metaDataSource;
	private String metaDataComments;
	private String metaDataFrame;
	private String metaDataRack;
	private String metaDataSlot;
	private String metaDataCustomInfo;

	/**
	 * Files the alarm under the path elements, joined as <code>/a/b</code> (no element gives
	 * <code>/</code>).
	 */
	public void setPath(String[] path) {
		StringBuilder joined = new StringBuilder();
		for (String element : path) {
			joined.append('/').append(element);
		}
		setPath(joined.length() == 0 ? "/" : joined.toString());
	}

	public StatusLogic getStatusLogic() {
		return statusLogic;
	}

	public void setStatusLogic(StatusLogic statusLogic) {
		this.statusLogic = statusLogic;
	}

	public TextLogic getTextLogic() {
		return textLogic;
	}

	public void setTextLogic(TextLogic textLogic) {
		this.textLogic = textLogic;
	}

	public boolean isIncidentTemplate() {
		return incidentTemplate;
	}

	public void setIncidentTemplate(boolean incidentTemplate) {
		this.incidentTemplate = incidentTemplate;
	}

	public boolean isNoLog() {
		return noLog;
	}

	public void setNoLog(boolean noLog) {
		this.noLog = noLog;
	}

	public boolean isGlobalAlarm() {
		return globalAlarm;
	}

	public void setGlobalAlarm(boolean globalAlarm) {
		this.globalAlarm = globalAlarm;
	}

	public List<SubAlarmBean> getSubAlarms() {
		return subAlarms;
	}

	public void setSubAlarms(List<SubAlarmBean> subAlarms) {
		this.subAlarms = subAlarms;
	}

	public void addSubAlarm(SubAlarmBean subAlarm) {
		subAlarms.add(subAlarm);
	}

	public String getMetaDataLabel() {
		return metaDataLabel;
	}

	public void setMetaDataLabel(String metaDataLabel) {
		this.metaDataLabel = metaDataLabel;
	}

	public String getMetaDataShortLabel() {
		return metaDataShortLabel;
	}

	public void setMetaDataShortLabel(String metaDataShortLabel) {
		this.metaDataShortLabel = metaDataShortLabel;
	}

	public String getMetaDataSource() {
		return metaDataSource;
	}

	public void setMetaDataSource(String metaDataSource) {
		this.metaDataSource = metaDataSource;
	}

	public String getMetaDataComments() {
		return metaDataComments;
	}

	public void setMetaDataComments(String metaDataComments) {
		this.metaDataComments = metaDataComments;
	}

	public String getMetaDataFrame() {
		return metaDataFrame;
	}

	public void setMetaDataFrame(String metaDataFrame) {
		this.metaDataFrame = metaDataFrame;
	}

	public String getMetaDataRack() {
		return metaDataRack;
	}

	public void setMetaDataRack(String metaDataRack) {
		this.metaDataRack = metaDataRack;
	}

	public String getMetaDataSlot() {
		return metaDataSlot;
	}

	public void setMetaDataSlot(String metaDataSlot) {
		this.metaDataSlot = metaDataSlot;
	}

	public String getMetaDataCustomInfo() {
		return metaDataCustomInfo;
	}

	public void setMetaDataCustomInfo(String metaDataCustomInfo) {
		this.metaDataCustomInfo = metaDataCustomInfo;
	}
}
