package com.briberia.adapter.gsmservice;

import com.briberia.adapter.gsmservice.core.LocalGsmServer;
import com.briberia.adapters.inputmanager.AlarmDestination;
import com.briberia.adapters.inputmanager.KXDestination;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.server.util.AlarmUtils;

import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Supports mapping and inverse mapping of alarm URIs in the local GSM Server
 * with respect to our NATIVA URIs, while propagating notifications to all
 * consumers.
 */
public class RouterInputAlarmConsumer extends AlarmDestination
        implements AlarmConsumer
{
    /**
     * our static logger.
     */
    static Logger logger = Logger.getLogger(RouterInputAlarmConsumer.class);

    /**
     * the local GSM server used to subscribe to the resolved alarm.
     */
    private final LocalGsmServer localGsmServer;

    /**
     * our set of alarm consumers interested in this alarm.
     */
    private final Set<AlarmConsumer> alarmConsumers = Collections.synchronizedSet(new HashSet<AlarmConsumer>());

    /**
     * the NATIVA descriptor.
     */
    private final AlarmDescriptor alarmDescriptor;

    /**
     * the local GSMServer descriptor.
     */
    private AlarmDescriptor resolvedAlarmDescriptor;

    /**
     * the translated alarms.
     */
    private Alarm[] translatedAlarms;

    /**
     * Constructor for a new input which maintains the mapping between
     * ICONTROL and NATIVA URIs.
     * @param localGsmServer
     * @param alarmConsumer
     * @param alarmDescriptor
     */
    public RouterInputAlarmConsumer(LocalGsmServer localGsmServer,
            AlarmConsumer alarmConsumer, AlarmDescriptor alarmDescriptor)
    {
        // translatedAlarms starts as the default status, so getStatuses returns a value before any
        // input is assigned.
        this.localGsmServer = localGsmServer;
        this.alarmDescriptor = alarmDescriptor;

        // add this alarm consumer to the local list
        alarmConsumers.add(alarmConsumer);

        // get the default status
        this.translatedAlarms = getDefaultStatus();
    }

    /**
     * This method will add a consumer to the Alarm Consumers list.
     * @param alarmConsumer
     */
    public void addConsumer(AlarmConsumer alarmConsumer)
    {
        // Locks the set's own monitor, the same lock getCopy takes, so the check and the add
        // happen as one step; the debug line is logged only for a real addition.
        synchronized (alarmConsumers)
        {
            if (!alarmConsumers.contains(alarmConsumer))
            {
                logger.debug("Adding alarm consumer: " + alarmConsumer);
                alarmConsumers.add(alarmConsumer);
            }
        }
    }

    /**
     * This method will remove a consumer from the Alarm Consumers List.
     * @param alarmConsumer
     */
    public void removeConsumer(AlarmConsumer alarmConsumer)
    {
        synchronized (alarmConsumers)
        {
            if (alarmConsumers.contains(alarmConsumer))
            {
                logger.debug("Removing alarm consumer: " + alarmConsumer);
                alarmConsumers.remove(alarmConsumer);
            }
        }
    }

    /**
     * @return true if there is at least one consumer.
     */
    public boolean hasConsumer()
    {
        return !alarmConsumers.isEmpty();
    }

    /**
     * Dispatch alarms received from this source into the local
     * GSMServer. This means that when an alarm is received, we map
     * the ICONTROL URI to the NATIVA URI and fire it off
     * locally in the local GSM server.
     * @param alarms to process.
     */
    @Override
    public void dispatchAlarms(Alarm[] alarms)
    {
        // nothing to dispatch.
        if (alarms == null)
        {
            return;
        }

        // Requires at least one element, since alarms[0] is read here for logging.
        logger.debug("Dispatch alarm for " + alarmDescriptor.getURI() + ": " + alarms[0]);

        // propagate the local GSMServer alarm with NATIVA URI
        Alarm[] translatedAlarms = new Alarm[alarms.length];
        for (int i = 0; i < alarms.length; ++i)
        {
            Alarm alarm = alarms[i];
            // A null entry leaves a null at the same index, keeping positions aligned with the
            // input.
            if (alarm == null)
            {
                continue;
            }
            // Copied so that setting the NATIVA descriptor below leaves the source alarm
            // unchanged.
            translatedAlarms[i] = AlarmUtils.copy(alarm);

            // copy the friendly name from the source descriptor.
            if (alarmDescriptor instanceof AlarmDescriptorImpl)
            {
                ((AlarmDescriptorImpl) alarmDescriptor).setFriendlyName("en_US", alarm.getDescriptor().getFriendlyName("en_US"));
            }

            // pass along the NATIVA URI
            translatedAlarms[i].setDescriptor(alarmDescriptor);
        }

        // remember the translated alarms
        this.translatedAlarms = translatedAlarms;

        logger.debug("Dispatch translated alarm for " + alarmDescriptor.getURI() + ": " + translatedAlarms[0]);

        // send the translated alarm to the local consumers
        for (AlarmConsumer alarmConsumer : getCopy(alarmConsumers))
        {
            // Consumers are iterated over a snapshot, so adding or removing one during dispatch is
            // allowed; a RemoteException from one consumer does not stop delivery to the rest.
            try
            {
                alarmConsumer.dispatchAlarms(translatedAlarms);
            }
            catch (RemoteException e)
            {
                logger.error("Unable to reset the alarm status.", e);
            }
        }
    }

    /**
     * When an input is assigned to the InputDestination, the local GSMServer will
     * be activated for that input, enabling the ability for notifications to
     * be dispatched back into the NATIVA alarm consumer.
     * @param requestedURI - the NATIVA ICONTROL URI.
     * @param resolvedURI - the local ICONTROL URI.
     */
    public synchronized void onInputAssigned(String requestedURI, String resolvedURI)
    {
        try
        {
            logger.debug("Input assigned " + this + " <-- " + resolvedURI);
            resolvedURI = resolvedURI.replaceFirst("local", NativeInfo.getFrameIPAddress());
            // another input routed to the source replaces the previous one
            if (resolvedAlarmDescriptor != null)
            {
                localGsmServer.deactivateAlarms(this, new AlarmDescriptor[] { resolvedAlarmDescriptor });
            }
            // The resolved descriptor is kept so onInputUnassigned can deactivate the same
            // subscription. The status returned by activation is dispatched at once, so consumers
            // get a translated state without waiting for a change; a null status dispatches
            // nothing.
            resolvedAlarmDescriptor =
                new AlarmDescriptorImpl(resolvedURI);

            // subscribe to an alarm in local GSMServer using the local consumer and
            // the local AlarmDescriptor.
            AlarmProducer.SubscriptionResult result = localGsmServer.activateAlarms(this, new AlarmDescriptor[]
                    {
                        resolvedAlarmDescriptor
                    }, null);

            // call the internal dispatcher to map URIs (with NATIVA names).
            dispatchAlarms(result.currentStatus);
        }
        catch (URISyntaxException e)
        {
            // Only URISyntaxException is caught; other exceptions from activation reach the
            // caller.
            logger.error("Unable to activate the alarm: " + this + " <-- " + resolvedURI, e);
        }
    }

    /**
     * When the InputManager dereferences an Alarm, force the Input back into the
     * "unassigned" state, deactivating the locally subscribed GSM server.
     * @param requestedURI the requested inputURI.
     */
    public synchronized void onInputUnassigned(String requestedURI)
    {
        logger.debug("Input unassigned " + this);

        // deactivate this tuple and consumer from the local
        // GSMServer. No more events should be delivered at this point.
        if (resolvedAlarmDescriptor != null)
        {
            // Only an assigned input is deactivated; clearing the field makes a repeated
            // unassignment skip this step.
            localGsmServer.deactivateAlarms(this, new AlarmDescriptor[]
                    {
                        resolvedAlarmDescriptor
                    });
            resolvedAlarmDescriptor = null;
        }

        // when we get de-assigned, force this output back into
        // the default state.
        long timestamp = System.currentTimeMillis();
        // Uses the same -4 states as getDefaultStatus, so consumers see the default status again
        // after unassignment.
        Alarm alarm = new AlarmImpl(alarmDescriptor, (byte) -4, (byte) -4, timestamp);
        alarm.setGSMTimestamp(timestamp);
        this.translatedAlarms = new Alarm[]
            {
                alarm
            };

        logger.debug("Dispatch alarm for " + alarmDescriptor.getURI() + ": " + translatedAlarms[0]);

        // forward update to the local consumers
        for (AlarmConsumer alarmConsumer : getCopy(alarmConsumers))
        {
            try
            {
                alarmConsumer.dispatchAlarms(this.translatedAlarms);
            }
            catch (RemoteException e)
            {
                logger.error("Unable to reset the alarm status.", e);
            }
        }
    }

    /**
     * Input errors are ignored.
     * @param error the error that has occurred
     */
    public void onError(KXDestination.ErrorStatus error)
    {
    }

    /**
     * Gets the alarm status for this destination.
     */
    public Alarm[] getStatuses()
    {
        // Restamps the stored alarms themselves and returns that array, so every caller shares the
        // same objects and timestamp.
        Alarm[] alarms = this.translatedAlarms;
        long timestamp = System.currentTimeMillis();
        for (int i = 0; i < alarms.length; ++i)
        {
            alarms[i].setGSMTimestamp(timestamp);
        }
        return alarms;
    }

    /**
     * Gets the default status for this destination.
     */
    public Alarm[] getDefaultStatus()
    {
        long timestamp = System.currentTimeMillis();
        Alarm alarm = new AlarmImpl(alarmDescriptor, (byte) -4, (byte) -4, System.currentTimeMillis());
        alarm.setGSMTimestamp(timestamp);
        return new Alarm[]
            {
                alarm
            };
    }

    /**
     * Always true, for every consumer.
     */
    public boolean waitForRouterCrosspointConfirmation()
    {
        // wait for crosspoint confirmation for all
        // alarm consumers.
        return true;
    }

    /**
     * @return a copy of the set supplied, thread-safely
     */
    public static <T> Set<T> getCopy(Set<T> set)
    {
        // A null set gives null. The copy is made while holding the set's monitor, which
        // Collections.synchronizedSet uses as its lock, so the returned HashSet can be iterated
        // without further locking.
        if (set == null)
        {
            return null;
        }

        HashSet<T> set1;
        synchronized (set)
        {
            set1 = new HashSet<T>(set);
        }
        return set1;
    }
}
