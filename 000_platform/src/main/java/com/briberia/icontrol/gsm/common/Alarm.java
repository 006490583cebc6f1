package com.briberia.icontrol.gsm.common;

import java.io.Serializable;

/**
 * The status of one alarm at one moment. The packed "states" int holds the status in its low
 * byte, then the latch, the acknowledge and the operation mode bytes (see {@link AlarmImpl}); the
 * "state" byte is the status part alone. The status -3 means that the alarm does not exist.
 */
public interface Alarm extends Serializable {

	AlarmDescriptor getDescriptor();

	void setDescriptor(AlarmDescriptor descriptor);

	/** @return the status part of the current states */
	byte getState();

	/** @return the status part of the previous states */
	byte getPreviousState();

	int getCurrentStates();

	int getPreviousStates();

	void setCurrentStates(int states);

	/** @return when the status was produced, in milliseconds */
	long getTimestamp();

	/** Sets when the alarm server took the status in. */
	void setGSMTimestamp(long timestamp);

	String getText();

	/** @return who caused the status, or null */
	String getPrincipal();
}
