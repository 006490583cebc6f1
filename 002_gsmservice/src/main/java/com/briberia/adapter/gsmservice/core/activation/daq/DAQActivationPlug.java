/*
 * Connects alarm activation to a DAQ bridge. The bridge is fetched once at construction. An alarm
 * URI counts as supported when the bridge returns a data descriptor for it. Consumer bookkeeping
 * is done by the base class: addConsumer and removeConsumer report whether this was the first
 * addition or the last removal for a URI. The one shared listener is bound or unbound only at
 * those two points, so extra consumers reuse an existing binding. Bridge errors during activation
 * or deactivation are logged and not passed to the caller.
 */
package com.briberia.adapter.gsmservice.core.activation.daq;

import com.briberia.adapter.gsmservice.core.activation.AbstractActivationPlug;
import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.LowPriorityDataListener;
import com.briberia.monako.data.descriptor.DataDescriptor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DAQActivationPlug extends AbstractActivationPlug {

    /** logger */
    private static final Log log = LogFactory.getLog(DAQActivationPlug.class);

    private final LowPriorityDataListener dataListener;
    private final DAQBridge daq;

    public DAQActivationPlug() {

        try {
            // If the factory cannot supply a bridge, the constructor throws RuntimeException, so
            // no instance exists without a bridge.
            daq = DAQManager.getDAQFactory().getDAQBridge();
        } catch (DAQFactoryException e) {
            throw new RuntimeException("Cannot get the DAQBridge", e);
        }

        // The same listener object goes to every bindListener and unbindListener call, so an
        // unbind always receives the instance that was bound.
        dataListener = new LowPriorityDataListener() {

            @Override
            public void handle(Data theData, Object theArgument) {

            }

            @Override
            public void handleDataLoss(Data theData) {

            }

        };
    }

    @Override
    public boolean supportsAlarm(URINode alarmUri) {
        DataDescriptor dataDesc;
        try {
            // An unknown URI yields a null descriptor and a DAQException also reads as
            // unsupported, so the caller gets false in both cases.
            dataDesc = daq.getDataDescriptor(alarmUri);

            if (dataDesc == null) {
                return false;
            } else {
                return true;
            }

        } catch (DAQException e) {
            return false;
        }

    }

    @Override
    public void activate(URINode alarmUri, AlarmConsumer consumer) {

        try {
            // The consumer is recorded before binding; only the first consumer of a URI triggers
            // bindListener, and later ones share that binding.
            boolean firstAddition = addConsumer(alarmUri, consumer);
            if (firstAddition) {
                daq.bindListener(dataListener, alarmUri);
            }
        } catch (DAQException e1) {
            // The failure is only logged, so the caller cannot tell that binding did not happen.
            log.error(e1);
        }

    }

    @Override
    public void deactivate(URINode alarmUri, AlarmConsumer consumer) {

        try {
            // Mirror of activate: the listener is unbound only when the base class reports that
            // the URI has no consumers left.
            boolean lastRemoval = removeConsumer(alarmUri, consumer);

            if (lastRemoval) {
                daq.unbindListener(dataListener, alarmUri);
            }
        } catch (DAQException e1) {
            log.error(e1);
        }
    }

}
