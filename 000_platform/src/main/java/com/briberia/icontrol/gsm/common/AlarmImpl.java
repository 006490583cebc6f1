package com.briberia.icontrol.gsm.common;

/**
 * The plain alarm. Its states pack four bytes, lowest first: the status, the latch (the status
 * kept until it is reset), the acknowledge part and the operation mode.
 */
public class AlarmImpl implements Alarm {

	private static final long serialVersionUID = 1L;

	private AlarmDescriptor descriptor;
	private int previousStates;
	private int currentStates;
	private final String principal;
	private long timestamp;
	private long gsmTimestamp;
	private long timecode;
	private String text;

	public AlarmImpl(AlarmDescriptor descriptor, byte previousState, byte state, long timestamp) {
		this(descriptor, buildStatus(previousState), buildStatus(state), null, timestamp);
	}

	public AlarmImpl(AlarmDescriptor descriptor, int previousStates, int currentStates, String principal, long timestamp) {
		this.descriptor = descriptor;
		this.previousStates = previousStates;
		this.currentStates = currentStates;
		this.principal = principal;
		this.timestamp = timestamp;
	}

	/** @return the states of a fresh status: the status, latched at the same level */
	public static int buildStatus(byte status) {
		return (status & 0xff) | ((status & 0xff) << 8);
	}

	public static byte statusPart(int states) {
		return (byte) states;
	}

	public static byte latchPart(int states) {
		return (byte) (states >> 8);
	}

	public static byte ackPart(int states) {
		return (byte) (states >> 16);
	}

	/**
	 * A new status from the source: the current states become the previous ones, the latch keeps
	 * the worst status since it was reset, and the acknowledge and mode parts stay.
	 */
	public void updateState(int status) {
		byte state = (byte) status;
		byte latch = (byte) Math.max(latchPart(currentStates), state);
		previousStates = currentStates;
		currentStates = (currentStates & 0xffff0000) | ((latch & 0xff) << 8) | (state & 0xff);
	}

	/** Stamps the alarm with the current time. */
	public void updateTimestamp() {
		timestamp = System.currentTimeMillis();
	}

	public AlarmDescriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(AlarmDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public byte getState() {
		return statusPart(currentStates);
	}

	public byte getPreviousState() {
		return statusPart(previousStates);
	}

	public int getCurrentStates() {
		return currentStates;
	}

	public int getPreviousStates() {
		return previousStates;
	}

	public void setCurrentStates(int states) {
		currentStates = states;
	}

	public void setPreviousStates(int states) {
		previousStates = states;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getGSMTimestamp() {
		return gsmTimestamp;
	}

	public void setGSMTimestamp(long gsmTimestamp) {
		this.gsmTimestamp = gsmTimestamp;
	}

	/** @return the packed SMPTE timecode of the status (hours, minutes, seconds, frames), 0 if none */
	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPrincipal() {
		return principal;
	}

	@Override
	public String toString() {
		return descriptor + " state=" + getState() + " states=0x" + Integer.toHexString(currentStates)
				+ " previous=" + getPreviousState() + " text=" + text + " timestamp=" + timestamp;
	}
}
