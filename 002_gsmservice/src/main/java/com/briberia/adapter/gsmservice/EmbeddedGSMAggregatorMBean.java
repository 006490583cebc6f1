package com.briberia.adapter.gsmservice;

import org.apache.commons.lang.ClassUtils;

/**
 * JMX operations that each look up one alarm URI and return its status as text, or "null" when
 * none is found.
 */
public interface EmbeddedGSMAggregatorMBean {

	/**
   * our MBean name, same as our package as we don't have a more significant name
   */
  final static String MBEAN_NAME = ClassUtils.getPackageName(EmbeddedGSMAggregatorMBean.class)+":name=EmbeddedGSMAggregatorMBean";

  /**
   * Looks up the status of an alarm, local or remote
   * @param uri alarm URI of the wanted alarm
   * @return a description of the alarm
   */
  public String getStatus(final String uri);

  /**
   * @see #getStatus(String)
   * @param uri alarm URI of the wanted alarm
   * @return a description of the alarm
   */
  public String getLocalStatus(final String uri);

  /**
   * @see #getStatus(String)
   * @param uri alarm URI of the wanted alarm
   * @return a description of the alarm
   */
  public String getRemoteStatus(final String uri);
}
