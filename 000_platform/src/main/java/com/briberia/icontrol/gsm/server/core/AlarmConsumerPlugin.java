package com.briberia.icontrol.gsm.server.core;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;

/**
 * A plug-in that takes alarms: it activates the ones it wants and is told when alarms come and go.
 */
public interface AlarmConsumerPlugin extends Plugin, AlarmConsumer {

	void alarmsAdded(AlarmDescriptor[] alarms);

	void alarmsRemoved(AlarmDescriptor[] alarms);

	void dispatchAlarms(Alarm[] alarms);
}
