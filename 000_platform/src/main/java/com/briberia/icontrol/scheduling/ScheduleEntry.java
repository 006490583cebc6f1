package com.briberia.icontrol.scheduling;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of a schedule: an action that starts at a date, on some days of the week when it is
 * recurrent, and for a duration when it is duration based; a dual action runs its peer action when
 * the duration ends. The subjects are what the actions apply to.
 * <p>
 * A JavaBean, so that schedules can be stored with java.beans.XMLEncoder.
 */
public class ScheduleEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private Object action;
	private Object peerAction;
	/** the days of the week when a recurrent entry runs, index 0 is Sunday */
	private boolean[] days = new boolean[7];
	private boolean recurrent;
	private boolean durationBased;
	private boolean dualAction;
	private boolean durationFinite;
	/** in ms */
	private long duration;
	private Date startDate;
	private Date recurrenceEnd;
	private Object[] subjects = new Object[0];

	public ScheduleEntry() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getAction() {
		return action;
	}

	public void setAction(Object action) {
		this.action = action;
	}

	public Object getPeerAction() {
		return peerAction;
	}

	public void setPeerAction(Object peerAction) {
		this.peerAction = peerAction;
	}

	public boolean[] getDays() {
		return days;
	}

	public void setDays(boolean[] days) {
		this.days = days;
	}

	public boolean isRecurrent() {
		return recurrent;
	}

	public void setRecurrent(boolean recurrent) {
		this.recurrent = recurrent;
	}

	public boolean isDurationBased() {
		return durationBased;
	}

	public void setDurationBased(boolean durationBased) {
		this.durationBased = durationBased;
	}

	public boolean isDualAction() {
		return dualAction;
	}

	public void setDualAction(boolean dualAction) {
		this.dualAction = dualAction;
	}

	public boolean isDurationFinite() {
		return durationFinite;
	}

	public void setDurationFinite(boolean durationFinite) {
		this.durationFinite = durationFinite;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getRecurrenceEnd() {
		return recurrenceEnd;
	}

	public void setRecurrenceEnd(Date recurrenceEnd) {
		this.recurrenceEnd = recurrenceEnd;
	}

	public Object[] getSubjects() {
		return subjects;
	}

	public void setSubjects(Object[] subjects) {
		this.subjects = subjects;
	}

	public String toString() {
		return "ScheduleEntry[" + id + " " + name + "]";
	}
}
