package com.briberia.adapter.parser.dtvcc.layer;

import com.briberia.adapter.parser.dtvcc.tools.Mask;
import com.briberia.monako.data.types.dtvcc.ServiceDescriptor;
import com.briberia.monako.data.types.dtvcc.ServiceDescriptorListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * This class provides methods to process raw data representing a service descriptor, keep the state of the current
 * service descriptors and to register listeners to receive service descriptor updates.
 * 
 */
public final class ServiceDescriptorProcessor implements ServiceDescriptorProcessorInterface {

    private static final Logger log = Logger.getLogger(ServiceDescriptorProcessor.class);

    /**
     * The highest service number handled by this processor.
     */
    public static final int MAX_DESCRIPTOR_SERVICE_NUMBER = 16;

    //
    // Arrays are used instead of maps. The array index is the service number minus one.
    //

    /**
     * The list of service descriptors.
     */
    private ServiceDescriptor[] serviceDescriptors = new ServiceDescriptor[MAX_DESCRIPTOR_SERVICE_NUMBER];

    /**
     * The service descriptor listeners.
     */
    private List<ServiceDescriptorListener>[] serviceDescriptorListeners = new List[MAX_DESCRIPTOR_SERVICE_NUMBER];

    /**
     * Resets this service descriptor processor.
     */
    public void reset() {
        // Reset all services.
        for (int serviceNumber = 1; serviceNumber <= MAX_DESCRIPTOR_SERVICE_NUMBER; serviceNumber++) {
            // Goes through setServiceDescriptor, so every listener of each number 1 to 16 receives
            // an update with a null descriptor, even where none was set.
            setServiceDescriptor(serviceNumber, null);
        }
    }

    /**
     * Processes a descriptor service raw data.
     * 
     * @param data
     *            the raw data, must have a size of eight.
     */
    @Override
    public final void processRawData(byte[] data) {
        // The asserts only run with assertions enabled. Without them a shorter array fails with
        // ArrayIndexOutOfBoundsException at the reads below. The eighth byte is never read.
        assert data != null;
        assert data.length == 8;

        final byte firstByte = data[0];
        final byte secondByte = data[1];
        final byte thirdByte = data[2];
        final byte forthByte = data[3];
        final byte fifthByte = data[4];
        final byte sixthByte = data[5];
        final byte seventhByte = data[6];

        final boolean reset = Mask.extract(firstByte, 3, 1) == 1;
        final int serviceNumber = Mask.extract(secondByte, 0, 0x001F);
        final boolean digital = Mask.extract(sixthByte, 7, 1) == 1;
        final int serviceNumber2 = Mask.extract(sixthByte, 0, 0x003F);
        final boolean easyReader = Mask.extract(seventhByte, 7, 1) == 1;
        final boolean wideAspectRatio = Mask.extract(seventhByte, 6, 1) == 1;

        final StringBuffer language = new StringBuffer();
        language.append((char) thirdByte);
        language.append((char) forthByte);
        language.append((char) fifthByte);

        if (log.isDebugEnabled()) {
            log.debug("Decoded service descriptor: reset=" + Boolean.toString(reset) + " serviceNumber="
                    + serviceNumber + " digital=" + Boolean.toString(digital) + " serviceNumber2=" + serviceNumber2
                    + " easyReader=" + easyReader + " wideAspectRatio=" + Boolean.toString(wideAspectRatio));
        }

        // Service number 0 is ignored.
        if (serviceNumber == 0) {
            // Checked before any array access, since getArrayIndex would map 0 to index -1.
            return;
        }

        // Only service numbers up to MAX_DESCRIPTOR_SERVICE_NUMBER are handled.
        if (serviceNumber > MAX_DESCRIPTOR_SERVICE_NUMBER) {
            if (log.isDebugEnabled()) {
                log.debug("Invalid caption service number:" + serviceNumber);
            }
            return;
        }

        // Reset the service.
        if (reset) {
            // Reset is honoured before the service number match and the digital flag are checked.
            // It clears the slot and notifies listeners with null whatever those fields hold.
            setServiceDescriptor(serviceNumber, null);
            return;
        }

        // The two service numbers have to be the same.
        if (serviceNumber != serviceNumber2) {
            // On mismatch the stored descriptor is left as it was and no listener is notified. The
            // same holds below when the digital flag is clear.
            if (log.isEnabledFor(Priority.WARN)) {
                log.warn("Caption service number missmatch: first=" + serviceNumber + " second=" + serviceNumber2);
            }
            return;
        }

        if (!digital) {
            log.debug("Digital flag not set, data ignored.");
            return;
        }

        // An existing descriptor is changed in place, so listeners holding it from an earlier
        // update see the new values. Every accepted record notifies listeners, even when nothing
        // changed.
        ServiceDescriptor serviceDescriptor = getServiceDescriptor(serviceNumber);

        // Create the service descriptor if not found.
        if (serviceDescriptor == null) {
            serviceDescriptor = new ServiceDescriptor(serviceNumber);
        }

        // Initialize.
        serviceDescriptor.setEasyReader(easyReader);
        serviceDescriptor.setWideAspectRatio(wideAspectRatio);
        serviceDescriptor.setLanguage(language.toString());

        // Update the descriptor.
        setServiceDescriptor(serviceNumber, serviceDescriptor);
    }

    /**
     * Notifies the service descriptor listeners that the specified service descriptor has changed.
     * 
     * @param serviceNumber
     *            service number of the service to be processed.
     */
    private final void notifyListeners(int serviceNumber) {
        // The descriptor passed may be null after a reset. The list is iterated directly, so a
        // listener must not register or unregister for this number from inside update, or
        // ArrayList throws ConcurrentModificationException.
        final ServiceDescriptor serviceDescriptor = getServiceDescriptor(serviceNumber);

        // Iterate the service descriptor listeners.
        for (ServiceDescriptorListener serviceDescriptorListener : getListenerList(serviceNumber)) {
            serviceDescriptorListener.update(serviceNumber, serviceDescriptor);
        }
    }

    /**
     * Returns all the currently registered service descriptors.
     * 
     * @return the currently registered service descriptors.
     */
    @Override
    public final ServiceDescriptor[] getServiceDescriptorList() {
        // Returns the internal array itself, indexed by service number minus one, with null for
        // services that have no descriptor.
        return serviceDescriptors;
    }

    /**
     * Returns the service descriptor corresponding to the specified service number.
     * 
     * @param serviceNumber
     *            the service number.
     * @return the specified service descriptor.
     */
    @Override
    public final ServiceDescriptor getServiceDescriptor(int serviceNumber) {
        // Precondition: 1 to 16. With assertions off, 0 or 17 ends in
        // ArrayIndexOutOfBoundsException.
        return serviceDescriptors[getArrayIndex(serviceNumber)];
    }

    /**
     * Sets the service descriptor registered with the specified service number.
     * 
     * @param serviceNumber
     *            the service number.
     * @param serviceDescriptor
     *            the service descriptor.
     */
    private final void setServiceDescriptor(int serviceNumber, ServiceDescriptor serviceDescriptor) {
        // Stored before notifying so that a listener calling getServiceDescriptor sees the new
        // value.
        serviceDescriptors[getArrayIndex(serviceNumber)] = serviceDescriptor;
        notifyListeners(serviceNumber);
    }

    /**
     * Registers a service descriptor listener for the specified service number.
     * 
     * @param serviceDescriptorListener
     *            the listener to be registered.
     * @param serviceNumber
     *            handled service number.
     */
    @Override
    public final void register(ServiceDescriptorListener serviceDescriptorListener, int serviceNumber) {
        if (serviceDescriptorListener == null) {
            return;
        }
        // Duplicates are not filtered. A listener registered twice receives each update twice, and
        // unregister removes one occurrence per call.
        getListenerList(serviceNumber).add(serviceDescriptorListener);
    }

    /**
     * Unregisters a service descriptor listener for the specified service number.
     * 
     * @param serviceDescriptorListener
     *            the listener to be unregistered.
     * @param serviceNumber
     *            service number associated to the listener.
     */
    @Override
    public final void unregister(ServiceDescriptorListener serviceDescriptorListener, int serviceNumber) {
        if (serviceDescriptorListener == null) {
            return;
        }
        getListenerList(serviceNumber).remove(serviceDescriptorListener);
    }

    /**
     * Registers a service descriptor listener for all service numbers.
     * 
     * @param serviceDescriptorListener
     *            the listener to be registered for all service numbers.
     */
    @Override
    public final void registerAll(ServiceDescriptorListener serviceDescriptorListener) {
        if (serviceDescriptorListener == null) {
            return;
        }

        for (int serviceNumber = 1; serviceNumber <= MAX_DESCRIPTOR_SERVICE_NUMBER; serviceNumber++) {
            register(serviceDescriptorListener, serviceNumber);
        }
    }

    /**
     * Unregisters a service descriptor listener for all service numbers.
     * 
     * @param serviceDescriptorListener
     *            the listener to be unregistered for all service numbers.
     */
    @Override
    public final void unregisterAll(ServiceDescriptorListener serviceDescriptorListener) {
        if (serviceDescriptorListener == null) {
            return;
        }

        for (int serviceNumber = 1; serviceNumber <= MAX_DESCRIPTOR_SERVICE_NUMBER; serviceNumber++) {
            unregister(serviceDescriptorListener, serviceNumber);
        }
    }

    /**
     * Returns the list of service listeners associated to the specified service number, creating it if needed.
     * 
     * @param serviceNumber
     *            the service number.
     * @return the list of service listeners associated to the specified service number.
     */
    private final List<ServiceDescriptorListener> getListenerList(int serviceNumber) {
        final int index = getArrayIndex(serviceNumber);
        List<ServiceDescriptorListener> list = serviceDescriptorListeners[index];

        // Lists are created on first use, including from notifyListeners, so a number that was
        // notified but never registered ends up with an empty list.
        if (list == null) {
            list = new ArrayList<ServiceDescriptorListener>();
            serviceDescriptorListeners[index] = list;
        }

        return list;
    }

    /**
     * Returns the array index corresponding to the specified service number.
     * 
     * @param serviceNumber
     *            the service number.
     * @return the array index corresponding to the specified service number.
     */
    private final int getArrayIndex(int serviceNumber) {
        assert serviceNumber >= 1;
        assert serviceNumber <= MAX_DESCRIPTOR_SERVICE_NUMBER;
        return serviceNumber - 1;
    }

}
