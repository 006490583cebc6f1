package com.briberia.icontrol.gsm.server.core;

/**
 * A plug-in that brings alarms: it registers their descriptors with
 * {@link GSMServer#addAlarmDescriptors} and sends their statuses with
 * {@link GSMServer#dispatchAlarms(com.briberia.icontrol.gsm.common.Alarm[], AlarmProviderPlugin)}.
 */
public interface AlarmProviderPlugin extends Plugin {
}
