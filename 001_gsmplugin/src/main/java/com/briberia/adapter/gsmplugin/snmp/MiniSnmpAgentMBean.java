/*
 * Management interface under which MiniSnmpAgent registers itself, exposing over JMX its trap
 * sending and its alarm-table row updates and removals.
 */
package com.briberia.adapter.gsmplugin.snmp;

public interface MiniSnmpAgentMBean {
	public boolean sendTrap(String host, String version, Integer trapNumber, String uri, String alarm);
	public void updateAlarmEntry(Integer trapNumber ,String uri, String name, Integer status);
	public void removeAlarmEntry(Integer trapNumber);
}
