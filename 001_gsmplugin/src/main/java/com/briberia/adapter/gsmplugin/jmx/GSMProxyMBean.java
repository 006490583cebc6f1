package com.briberia.adapter.gsmplugin.jmx;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.Pokable;
import com.briberia.icontrol.gsm.common.Alarm;

import java.net.URI;

import org.apache.commons.lang.ClassUtils;

public interface GSMProxyMBean extends Pokable {
    /**
     * Resolves to "com.briberia.adapter.gsmplugin.jmx:name=GSMProxyMBean". The plugin registers
     * itself under this name as well as under its own name.
     */
    public static final String MBEAN_NAME = ClassUtils.getPackageName(GSMProxyMBean.class) + ":name=" + GSMProxyMBean.class.getSimpleName(); 
    
    /**
     * Returns the current state of the alarm identified by the given URI.
     */
    Alarm getAlarm(URI uri);      

    /**
     * Enables the AlarmDescriptor in question.
     *  
     * @param name Typically is the URI for the Alarm where the :/ denotes it as a custom AlarmDescriptor branch, but  
     * you can also supply the path to the descriptor like /DeviceFolder/Descriptor Name .
     * @return result is true if it was enabled, false otherwise.
     * @throws ServiceException
     */
    boolean enableAlarmGroup(String name) throws ServiceException;

    /**
     * Disables the AlarmDescriptor in question.
     *  
     * @param name Typically is the URI for the Alarm where the :/ denotes it as a custom AlarmDescriptor branch, but 
     * you can also supply the path to the descriptor like /DeviceFolder/Descriptor Name .
     * @return result is true if it was disabled, false otherwise.
     * @throws ServiceException
     */
    boolean disableAlarmGroup(String name) throws ServiceException;
}
