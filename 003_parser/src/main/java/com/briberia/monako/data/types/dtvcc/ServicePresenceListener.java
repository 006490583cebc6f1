package com.briberia.monako.data.types.dtvcc;

/**
 * Follows whether a DTVCC service (or its text) is present: it is present while data came within
 * the last timeout milliseconds.
 */
public interface ServicePresenceListener {

	long getTimeout();

	void setTimeout(long timeout);

	boolean isPresent();

	void onStateChanged(boolean present);
}
