package com.briberia.commons.logging;

/**
 * Rate limiter for repeated log messages: at most maxCount messages are allowed in each period.
 * A period starts with the first message after the previous one ended.
 */
public class LogLimit {

	private final int maxCount;
	private final long periodMs;
	private long periodStart;
	private int count;

	public LogLimit(int maxCount, long periodMs) {
		this.maxCount = maxCount;
		this.periodMs = periodMs;
	}

	/**
	 * @param nowMs the current time in milliseconds
	 * @return whether a message may be logged now; each true counts against the period
	 */
	public synchronized boolean allowLog(long nowMs) {
		if (count == 0 || nowMs - periodStart >= periodMs) {
			periodStart = nowMs;
			count = 0;
		}
		if (count >= maxCount) {
			return false;
		}
		count++;
		return true;
	}
}
