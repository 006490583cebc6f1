package com.briberia.adapter.parser.dtvcc.layer;

import com.briberia.monako.data.types.dtvcc.ServiceDescriptor;
import com.briberia.monako.data.types.dtvcc.ServiceDescriptorListener;

/**
 * This interface provides methods to process raw data representing a service descriptor, keep the state of the current
 * service descriptors and to register listeners to receive service descriptor updates.
 * 
 */
public interface ServiceDescriptorProcessorInterface {

    /**
     * Processes a descriptor service raw data.
     * 
     * @param data
     *            the raw data, must have a size of eight.
     */
    public void processRawData(byte[] data);

    /**
     * Returns all the currently registered service descriptors.
     * 
     * @return the currently registered service descriptors.
     */
    public ServiceDescriptor[] getServiceDescriptorList();

    /**
     * Returns the service descriptor corresponding to the specified service number.
     * 
     * @param serviceNumber
     *            the service number.
     * @return the specified service descriptor.
     */
    public ServiceDescriptor getServiceDescriptor(int serviceNumber);

    /**
     * Registers a service descriptor listener for the specified service number.
     * 
     * @param serviceDescriptorListener
     *            the listener to be registered.
     * @param serviceNumber
     *            handled service number.
     */
    public void register(ServiceDescriptorListener serviceDescriptorListener, int serviceNumber);

    /**
     * Unregisters a service descriptor listener for the specified service number.
     * 
     * @param serviceDescriptorListener
     *            the listener to be unregistered.
     * @param serviceNumber
     *            service number associated to the listener.
     */
    public void unregister(ServiceDescriptorListener serviceDescriptorListener, int serviceNumber);

    /**
     * Registers a service descriptor listener for all service numbers.
     * 
     * @param serviceDescriptorListener
     *            the listener to be registered for all service numbers.
     */
    public void registerAll(ServiceDescriptorListener serviceDescriptorListener);

    /**
     * Unregisters a service descriptor listener for all service numbers.
     * 
     * @param serviceDescriptorListener
     *            the listener to be unregistered for all service numbers.
     */
    public void unregisterAll(ServiceDescriptorListener serviceDescriptorListener);

    /**
     * Resets this service descriptor processor.
     */
    public void reset();

}
