/*
 * Standard JMX management interface whose operations list, create, inspect and recreate generated
 * alarms, mostly addressed by alarm URI strings, and which holds a readable and writable
 * contribution override.
 */
package com.briberia.adapter.gsmplugin.alarm;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.PluginHandle;

import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.Collection;

public interface OverallAlarmCreatorPluginMBean {
  /**
   * Under standard MBean naming, this getter and the next appear as read-only attributes.
   */
  public Collection<PluginHandle> getCreatedAlarms();

  public String[] getCreatedAlarmStrings();

  public void printCreatedAlarms();

  public void createAlarm(String name, String statusLogic, String textLogic, String equipmentUUID, String description, boolean logEvents, boolean isIncidentDescriptor, String[] path, int[] contributions) throws Exception;

  public void printDataBeans();

  /**
   * The URI arrives as a string, so malformed input is reported to callers as URISyntaxException.
   */
  public byte getAlarmStatus(String alarmUri) throws URISyntaxException;

  public String getAlarmText(String alarmUri) throws URISyntaxException;

  public Alarm getAlarm(String alarmUri) throws URISyntaxException;

  /**
   * Callers of this method and the next must also handle RemoteException.
   */
  public String getAlarmConfigString(String alarmUri) throws URISyntaxException, RemoteException;

  public String getSubAlarmStatusString(String alarmUri) throws URISyntaxException, RemoteException;

  public String getResolvedURI(String uri) throws URISyntaxException;

  /**
   * This getter and setter pair forms a single writable attribute.
   */
  public int getContributionOverride();

  public void setContributionOverride(int contributionOverride);

  public void recreateAlarms();

  public void dispatchAlarmStatus(String alarmUri, int align);

}
