package com.briberia.icontrol.gsm.server.util;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmImpl;

/**
 * Alarm helpers of the alarm server.
 */
public class AlarmUtils {

	private AlarmUtils() {
	}

	/** @return an independent copy of the alarm, with its states, times and text */
	public static AlarmImpl copy(Alarm alarm) {
		AlarmImpl copy = new AlarmImpl(alarm.getDescriptor(), alarm.getPreviousStates(), alarm.getCurrentStates(), alarm.getPrincipal(), alarm.getTimestamp());
		copy.setText(alarm.getText());
		if (alarm instanceof AlarmImpl) {
			copy.setGSMTimestamp(((AlarmImpl) alarm).getGSMTimestamp());
			copy.setTimecode(((AlarmImpl) alarm).getTimecode());
		}
		return copy;
	}
}
