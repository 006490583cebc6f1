package com.briberia.adapter.parser.dtvcc.layer;

import com.briberia.adapter.parser.dtvcc.data.DTVCCPacket;
import com.briberia.monako.data.types.dtvcc.ServicePresenceListener;

/**
 * This interface provides utility methods to extract data from an instance of {@link DTVCCPacket}.
 * 
 */
public interface ServiceLayerProcessorInterface {

    /**
     * Processes a DTVCC packet.
     * 
     * @param packet
     *            the DTVCC packet.
     */
    public void processPacket(DTVCCPacket packet);

    /**
     * Enables a new service.
     * 
     * @param serviceNumber
     *            the service number to be enabled.
     * @param codingLayerProcessor
     *            the coding layer processor to consume service blocks data.
     */
    public void enableService(int serviceNumber, CodingLayerProcessorInterface codingLayerProcessor);

    /**
     * Disables a service.
     * 
     * @param serviceNumber
     *            the service number to be disabled.
     */
    public void disableService(int serviceNumber);

    /**
     * Disables all service.
     */
    public void disableAllService();

    /**
     * Registers a new service presence listener to notify this instance when a change occurred on the service
     * presence. Note that by default no user defined listener is registered.
     * <p>
     * when a service block was received for the specified service number,
     * {@link ServicePresenceListener#isPresent()} returns <code>true</code> or otherwise <code>false</code>.
     * </p>
     * 
     * @param servicePresenceListener
     *            the new service presence listener.
     * @param serviceNumber
     *            the service number to be monitored.
     */
    public void registerServicePresenceListener(ServicePresenceListener servicePresenceListener, int serviceNumber);

    /**
     * Unregisters a service presence listener.
     * 
     * @param servicePresenceListener
     *            the service presence listener.
     * @param serviceNumber
     *            the service number.
     */
    public void unregisterServicePresenceListener(ServicePresenceListener servicePresenceListener, int serviceNumber);

    /**
     * Registers a new service text presence listener to notify this instance when a change occurred on the service
     * text presence.
     * <p>
     * when a text was received for the specified service number, {@link ServicePresenceListener#isPresent()} returns
     * <code>true</code> or otherwise <code>false</code>.
     * </p>
     * <p>
     * No text is available on the service when the very last text service block has been received some time ago,
     * depending on the channel timeout.
     * </p>
     * 
     * @param serviceTextPresenceListener
     *            the new service text presence listener.
     * @param serviceNumber
     *            the service number to be monitored.
     */
    public void registerServiceTextPresenceListener(ServicePresenceListener serviceTextPresenceListener, int serviceNumber);

    /**
     * Unregisters a service text presence listener.
     * 
     * @param serviceTextPresenceListener
     *            the service text presence listener.
     * @param serviceNumber
     *            the service number.
     */
    public void unregisterServiceTextPresenceListener(ServicePresenceListener serviceTextPresenceListener, int serviceNumber);

    /**
     * Resets this service layer processor. It means that all enabled services are reset.
     */
    public void reset();

    /**
     * Process the timeouts for the delay between service blocks and the delay service presence / absence.
     * <p>
     * This method should be called at a regular interval.
     */
    public void processTimeouts();

    /**
     * Returns the service clear timeout in milliseconds.
     * 
     * @return the service clear timeout in milliseconds.
     */
    public long getServiceClearTimeout();

    /**
     * Modifies the service clear timeout and applies it to all enabled coding layer processors.
     * 
     * @param serviceClearTimeout
     *            the service timestamp timeout in milliseconds before a service is considered as cleared.
     */
    public void setServiceClearTimeout(long serviceClearTimeout);

}
