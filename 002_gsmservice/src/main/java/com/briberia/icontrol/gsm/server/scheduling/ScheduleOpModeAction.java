package com.briberia.icontrol.gsm.server.scheduling;

import com.briberia.icontrol.gsm.common.AlarmDescriptor;

import java.io.Serializable;

/**
 * The action of a schedule entry on the operating mode of alarms: it sets (selected) or clears an
 * operating mode on the alarm descriptors; a state altering mode changes the state the alarms
 * show. A JavaBean, so that schedules can be stored with java.beans.XMLEncoder.
 */
public class ScheduleOpModeAction implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte mode;
	private boolean selected;
	private boolean stateAltering;
	private AlarmDescriptor[] alarmDescriptors = new AlarmDescriptor[0];

	public ScheduleOpModeAction() {
	}

	public byte getMode() {
		return mode;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isStateAltering() {
		return stateAltering;
	}

	public void setStateAltering(boolean stateAltering) {
		this.stateAltering = stateAltering;
	}

	public AlarmDescriptor[] getAlarmDescriptors() {
		return alarmDescriptors;
	}

	public void setAlarmDescriptors(AlarmDescriptor[] alarmDescriptors) {
		this.alarmDescriptors = alarmDescriptors;
	}
}
