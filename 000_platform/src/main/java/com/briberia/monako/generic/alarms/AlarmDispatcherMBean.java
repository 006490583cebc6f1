package com.briberia.monako.generic.alarms;

import com.briberia.commons.management.Pokable;

import org.apache.commons.lang.ClassUtils;

/**
 * An {@link AlarmDispatcher} reached over JMX.
 */
public interface AlarmDispatcherMBean extends AlarmDispatcher, Pokable {

	String MBEAN_NAME = ClassUtils.getPackageName(AlarmDispatcherMBean.class) + ":name=AlarmDispatcher";
}
