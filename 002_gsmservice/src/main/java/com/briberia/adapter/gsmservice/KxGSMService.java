package com.briberia.adapter.gsmservice;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.GSMServer;
import com.briberia.icontrol.gsm.common.PluginDescriptor;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.service.GSMService;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;
import com.briberia.monako.generic.alarms.QueuedAlarmDispatcher;

import java.rmi.RemoteException;

import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * Extends the generic GSMService in order to bind our VROOM
 * implementation of the default AlarmDispatcher to the
 * <b>CAPP</b>.
 *
 */
public class KxGSMService extends GSMService
{
    /**
     * Our static logger
     */
    private static final Logger log = Logger.getLogger(KxGSMService.class);

    /**
     * The class name of our SQL Alarm Logging PlugIn, which is mapped to and
     * from the standard SQLLogPlugin.
     */
    public static final String KX_SQL_LOG_PLUGIN = "com.briberia.adapter.gsmplugin.alarm.consumers.KxSQLLogPlugin";

    /**
     * Statically define QueuedAlarmDispatcher.
     * Our implementation of the VROOM AlarmDispatcher, it
     * takes care of sending the alarms into the CAPP
     */
    private static QueuedAlarmDispatcher alarmDispatcher = null;

    /**
     * Main Constructor.
     * @throws RemoteException
     */
    public KxGSMService(GSMServer gsm) throws RemoteException
    {
        super(gsm);
    }

    public void dispatchAlarms(Alarm[] signal) throws RemoteException
    {
        try
        {
        	// Created on the first dispatch from the JMX URL in the
        	// com.briberia.adapters.vroom.jmxurl property, then started. The field is static, so
        	// all instances share one dispatcher. If construction throws, the field stays null and
        	// the next call tries again.
        	if (alarmDispatcher == null)
        	{
        		alarmDispatcher = new QueuedAlarmDispatcher(new JMXServiceURL(System.getProperty("com.briberia.adapters.vroom.jmxurl")), AlarmDispatcherMBean.MBEAN_NAME);
                alarmDispatcher.start();
        	}
            // A null signal is only skipped in logging; it is still handed to the dispatcher.
            if (log.isDebugEnabled())
            {
                if (signal != null)
                {
                    log.debug("KxGSMService.dispatchAlarms - dispatching : " + signal.length + " alarms");
                    for (Alarm alarm : signal)
                    {
                        log.debug("KxGSMService.dispatchAlarms : " + alarm.getDescriptor().getURI() + " text=" + alarm.getText() + " status=" + alarm.getCurrentStates());
                    }
                }
            }
            alarmDispatcher.dispatchAlarms(signal);
        }
        catch (Exception e)
        {
            // All exceptions, including RemoteException, are logged and swallowed, so callers
            // never see a dispatch failure.
            log.error("Unable to unlatch the alarm.", e);
        }
    }

    /**
     * Returns the server's descriptors with the KX SQL log plugin replaced by the standard
     * SQLLogPlugin descriptor, keeping length and order; a null array stays null.
     */
    public PluginDescriptor[] getAlarmConsumerPluginDescriptors() throws RemoteException
    {
        PluginDescriptor[] descriptors = gsm.getAlarmConsumerPluginDescriptors();
        PluginDescriptor[] patchedDescriptors = null;
        if (descriptors != null)
        {
            // Size the new descriptors appropriately
            patchedDescriptors = new PluginDescriptor[descriptors.length];
            int i = 0;
            for (PluginDescriptor desc : descriptors)
            {
                if (desc.getClassName().equals(KX_SQL_LOG_PLUGIN))
                {
                    // map our plugin descriptor back to the standard SQLLogPlugin descriptor.
                    PluginDescriptor logDescriptor = new PluginDescriptor("com.briberia.icontrol.gsm.server.plugins.consumers.SQLLogPlugin",
                                                                           "Event and incident log");
                    patchedDescriptors[i] = logDescriptor;
                }
                else
                {
                    patchedDescriptors[i] = desc;
                }
                i++;
            }
        }
        return patchedDescriptors;
    }

    /**
     * Inverse of the mapping above: a request for the standard SQLLogPlugin instantiates the KX
     * plugin with the same description. Any other descriptor, or null, goes to the server
     * unchanged.
     */
    public PluginHandle instantiatePlugin(PluginDescriptor desc) throws RemoteException
    {
        // If this is the LOG plugin, we intercept and map to our own plugin.
        if (desc != null && desc.getClassName().equals("com.briberia.icontrol.gsm.server.plugins.consumers.SQLLogPlugin"))
        {
            // map into our patched descriptor.
            PluginDescriptor kxLogPlugin =
                new PluginDescriptor(KX_SQL_LOG_PLUGIN, desc.getDescription());
            return gsm.instantiatePlugin(kxLogPlugin);
        }
        return gsm.instantiatePlugin(desc);
    }
}
