package com.briberia.monako.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The level of a status. There is one instance per value, so states may be compared with ==.
 */
public final class StatusState
{
	private static final Map<Integer, StatusState> STATES = new ConcurrentHashMap<Integer, StatusState>();

	public static final StatusState LEVEL_UNKNOWN = valueOf(0);
	public static final StatusState LEVEL_NORMAL = valueOf(10);

	private final byte value;

	private StatusState(int value)
	{
		this.value = (byte) value;
	}

	/**
	 * @return the single state of that value, e.g. 10 gives {@link #LEVEL_NORMAL}.
	 */
	public static StatusState valueOf(int value)
	{
		return STATES.computeIfAbsent(value, StatusState::new);
	}

	/**
	 * @return the level as the GSM alarm state byte (10 normal, 30 error for presence statuses).
	 */
	public byte getValue()
	{
		return value;
	}

	public String toString()
	{
		return "level " + value;
	}
}
