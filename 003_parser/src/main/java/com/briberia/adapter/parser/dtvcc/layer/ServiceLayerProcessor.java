package com.briberia.adapter.parser.dtvcc.layer;

import com.briberia.adapter.parser.dtvcc.DTVCCParser;
import com.briberia.adapter.parser.dtvcc.data.DTVCCPacket;
import com.briberia.adapter.parser.dtvcc.data.ServiceBlock;
import com.briberia.adapter.parser.dtvcc.tools.Mask;
import com.briberia.adapter.parser.dtvcc.tools.TimestampHolder;
import com.briberia.monako.data.types.dtvcc.ServicePresenceListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class provides utility methods to extract data from an instance of {@link DTVCCPacket}.
 * 
 */
public final class ServiceLayerProcessor implements ServiceLayerProcessorInterface {

    private static final Logger traceLog = Logger.getLogger(ServiceLayerProcessor.class);
    /**
     * Errors are logged under the DTVCCParser category, not this class, so they follow that
     * logger's configuration.
     */
    private static final Logger errorLog = Logger.getLogger(DTVCCParser.class);

    /**
     * The service code of the extended service.
     */
    public static final int EXTENDED_SERVICE_CODE = 0x07;

    /**
     * The size of a standard service block header.
     */
    private static final int STANDARD_SERVICE_BLOCK_HEADER_SIZE = 1;

    /**
     * The size of an extended service block header.
     */
    private static final int EXTENDED_SERVICE_BLOCK_HEADER_SIZE = 2;

    /**
     * The default service timestamp timeout in milliseconds before a service is considered as cleared.
     */
    public static final long DEFAULT_SERVICE_CLEAR_TIMEOUT = 30000L;

    /**
     * Identifies if incomplete service blocks (because the end of the packet has been reached) have to be processed.
     * Configure the property
     * &quot;
     * {@code com.briberia.adapter.parser.dtvcc.layer.CodingLayerProcessor.PROCESS_INCOMPLETE_SERVICE_BLOCK}&quot; to be
     * <code>true</code> to process incomplete service blocks.<br />
     * By default no incomplete service blocks are processed.
     * 
     */
    public static final boolean PROCESS_INCOMPLETE_SERVICE_BLOCK = Boolean.parseBoolean(System.getProperty(
            CodingLayerProcessor.class.getCanonicalName() + ".PROCESS_INCOMPLETE_SERVICE_BLOCK", "false"));

    /**
     * The service presence listeners.
     */
    private final List<ServicePresenceListener>[] servicePresenceListeners = new List[ServiceBlock.SERVICE_COUNT];

    /**
     * The service text presence listeners.
     */
    private final List<ServicePresenceListener>[] serviceTextPresenceListeners = new List[ServiceBlock.SERVICE_COUNT];

    /**
     * The last timestamps.
     */
    private final long[] lastServiceBlockTimestamps = new long[ServiceBlock.SERVICE_COUNT];

    /**
     * The current service block to parse.
     */
    private final ServiceBlock serviceBlock = new ServiceBlock();

    /**
     * The raw data to read the service blocks from.
     */
    private byte[] readBuffer;

    /**
     * The actual length to be used in the raw data read buffer.
     */
    private int readBufferLength;

    /**
     * The last index read in the raw data read buffer.
     */
    private int readBufferIndex;

    /**
     * The service timestamp timeout in milliseconds before a service is considered as cleared.
     */
    private long serviceClearTimeout = DEFAULT_SERVICE_CLEAR_TIMEOUT;

    /**
     * The list of service processors.
     * <p>
     * The array index is the service number minus 1.
     * </p>
     */
    private final CodingLayerProcessorInterface[] codingLayerProcessors = new CodingLayerProcessorInterface[ServiceBlock.SERVICE_COUNT];

    /**
     * The first timestamp when the service timeout process. This value is set when the first time
     * {@link ServiceLayerProcessor#processTimeouts() processTimeouts} is called.
     */
    private long firstProcessTimeoutsTimestamp;

    /**
     * Creates a new service layer processor.
     */
    public ServiceLayerProcessor() {
        // No coding layer is enabled yet, so this only clears the read state.
        reset();
    }

    /**
     * Processes a DTVCC packet.
     * 
     * @param packet
     *            the DTVCC packet.
     */
    @Override
    public final void processPacket(DTVCCPacket packet) {

        if (traceLog.isDebugEnabled()) {
            traceLog.debug("Processing DTVCC packet: PacketDataSize=" + packet.getPacketDataSize()
                    + " ActualPacketDataSize=" + packet.getActualPacketDataSize() + " SequenceNumber="
                    + packet.getSequenceNumber());
        }

        // Initialize.
        readBuffer = packet.getDataBuffer();
        // Only the actual data size is parsed. Bytes beyond it in the buffer are ignored.
        readBufferLength = packet.getActualPacketDataSize();
        readBufferIndex = 0;

        // As long as there are some data read service blocks.
        while (readServiceBlock()) {

            // Handle null service blocks.
            if (serviceBlock.isNullServiceBlock()) {

                // A null service block ends the packet: the break skips any bytes after it.
                traceLog.debug("Decoded: Null service block.");
                serviceBlock.validateNullServiceBlock();
                break;
            }

            if (traceLog.isDebugEnabled()) {
                traceLog.debug("Decoded: Service block" + ": ServiceNumber=" + serviceBlock.getServiceNumber()
                        + " Extended=" + serviceBlock.isExtended() + " BlockSize=" + serviceBlock.getBlockSize()
                        + " ActualBlockSize=" + serviceBlock.getActualBlockSize());
            }

            // Discard the invalid service block and go on with the other service blocks.
            if (!serviceBlock.validateServiceNumber()) {
                // readServiceBlock has already moved past this block, so continue resumes at the
                // next one. A rejected block does not refresh the service timestamp.
                continue;
            }

            // Set the service block time stamp.
            setTimestamp();

            // Process the service block.
            final int serviceNumber = serviceBlock.getServiceNumber();
            // The timestamp above is set even when no coding layer is enabled, so service presence
            // is tracked for disabled services too. getArrayIndex needs a number from 1 to 63
            // here.
            final int arrayIndex = getArrayIndex(serviceNumber);
            final CodingLayerProcessorInterface codingLayer = codingLayerProcessors[arrayIndex];

            if (codingLayer != null) {
                codingLayer.processServiceBlock(serviceBlock);
            }
        }
    }

    /**
     * Reads a service block for the read buffer containing the raw packet data. The index begins at the current read
     * buffer index and is incremented accordingly to the service block size.
     * <p>
     * When no decoder is enabled for the service, the read buffer index is still incremented to point to the next
     * service block.
     * </p>
     * 
     * @return <code>true</code> when a service block was read, <code>false</code> when there is no more service block
     *         to be read.
     */
    private final boolean readServiceBlock() {

        // A false result ends the loop in processPacket, so anything after a truncated header is
        // dropped.
        if (!readServiceBlockHeader()) {
            return false;
        }

        // Calculate the block size.
        final int headerSize = serviceBlock.isExtended() ? EXTENDED_SERVICE_BLOCK_HEADER_SIZE
                : STANDARD_SERVICE_BLOCK_HEADER_SIZE;
        final int blockSize = serviceBlock.getBlockSize();
        int actualBlockSize = blockSize;
        // Example: index 4, extended header 2 and block size 10 give 16. With 12 actual bytes, 4
        // are missing. If incomplete blocks are processed, 6 data bytes are passed and the index
        // moves to 12, so the next header read returns false and the packet ends.
        int totalSize = readBufferIndex + headerSize + blockSize;

        // The service block extends past the end of the packet.
        if (totalSize > readBufferLength) {

            // The packet index yet points to the start of the service block.
            final int missingCount = totalSize - readBufferLength;

            if (errorLog.isDebugEnabled()) {
                errorLog.warn("The service block size extends past the packet size: missing " + missingCount
                        + " byte(s).");
            }

            // Drop incomplete service blocks unless configured otherwise.
            if (!PROCESS_INCOMPLETE_SERVICE_BLOCK) {
                // Returning false stops processPacket, so the truncated block gets no timestamp
                // and is never handed to a coding layer.
                return false;
            }

            // Handle the incomplete case.
            actualBlockSize -= missingCount;

            // Clamp to zero.
            if (actualBlockSize < 0) {
                actualBlockSize = 0;
            }
        }

        // We go and get the data if we have a service block decoder for the
        // corresponding service.
        if (isServiceDecoderEnabled(serviceBlock.getServiceNumber())) {
            // Data is attached only when a coding layer will consume it. The index still advances
            // below either way.
            serviceBlock.setServiceBlockData(readBuffer, readBufferIndex + headerSize, actualBlockSize);
        }

        // Increment the read buffer index by the header size plus block size. This gives the next block byte start
        // index.
        readBufferIndex += headerSize + actualBlockSize;

        return true;
    }

    /**
     * Reads a service block header from the read buffer containing the raw packet data.
     * 
     * @return <code>true</code> when a service block header was read, <code>false</code> when there is no more service
     *         block header to be read.
     */
    private final boolean readServiceBlockHeader() {

        // At least one byte must remain for the first header byte.
        if (readBufferIndex + 1 > readBufferLength) {
            return false;
        }

        // Read the header first byte.
        final int header = readBuffer[readBufferIndex];
        final int serviceNumber = Mask.extract(header, 5, 0x07);
        final int blockSize = Mask.extract(header, 0, 0x1F);

        // Handle extended service block.
        if (serviceNumber == EXTENDED_SERVICE_CODE) {
            // Service code 7 in the first byte means the real service number is in the next byte.
            // The block size from the first byte is carried over.
            return readExtendedServiceBlockHeader(blockSize);
        }

        // Initialize.
        serviceBlock.init(blockSize, serviceNumber, false);

        return true;
    }

    /**
     * Reads a extended service block header. It is expected the first byte has already been read before entering this
     * method.
     * 
     * @param tempBlockSize
     *            the previous block size.
     * @return <code>true</code> when a service block header was read, <code>false</code> when there is no more service
     *         block header to be read.
     */
    private final boolean readExtendedServiceBlockHeader(int tempBlockSize) {

        // The extended header needs two bytes. If only one remains, the packet ends here.
        if (readBufferIndex + 2 > readBufferLength) {
            if (errorLog.isDebugEnabled()) {
                errorLog.warn("End of DTVCC packet reached while expecting the second "
                        + "byte of an extended service block header.");
            }
            return false;
        }

        // Read the second byte.
        final int header = readBuffer[readBufferIndex + 1];
        // The mask drops both the sign extension and the two null_fill bits: byte 0xC5 reads as
        // -59 and gives service number 5. The result spans 0 to 63, so 0 and numbers below 7 can
        // also arrive through the extended header.
        final int serviceNumber = header & 0x3F;

        if (errorLog.isDebugEnabled()) {
            final int nullFill = Mask.extract(header, 6, 0x03);

            if (nullFill != 0) {
                errorLog.debug("null_fill is not null in the extended service block header: " + nullFill);
            }
        }

        // Initialize.
        serviceBlock.init(tempBlockSize, serviceNumber, true);

        return true;
    }

    /**
     * Enables a new service.
     * 
     * @param serviceNumber
     *            the service number to be enabled.
     * @param codingLayerProcessor
     *            the coding layer processor to consume service blocks data.
     */
    @Override
    public final void enableService(int serviceNumber, CodingLayerProcessorInterface codingLayerProcessor) {

        // codingLayerProcessor must not be null: it is stored first and then used. Any processor
        // already in the slot is replaced.
        final int arrayIndex = getArrayIndex(serviceNumber);

        // Update the processor array.
        codingLayerProcessors[arrayIndex] = codingLayerProcessor;

        // Apply the current service clear timeout.
        codingLayerProcessor.setTimeout(serviceClearTimeout);

        // Register the coding layer processor as service presence listener.
        registerServicePresenceListener(codingLayerProcessor, serviceNumber);
    }

    /**
     * Disables a service.
     * 
     * @param serviceNumber
     *            the service number to be disabled.
     */
    @Override
    public final void disableService(int serviceNumber) {

        final int arrayIndex = getArrayIndex(serviceNumber);

        final CodingLayerProcessorInterface codingLayerProcessor = codingLayerProcessors[arrayIndex];

        // Nothing to do if the service is already disabled.
        if (codingLayerProcessor == null) {
            // Calling this for an already disabled service does nothing.
            return;
        }

        // Disable this service.
        codingLayerProcessors[arrayIndex] = null;

        // Unregister the coding layer processor presence listener.
        unregisterServicePresenceListener(codingLayerProcessor, serviceNumber);
    }

    /**
     * Disables all service.
     */
    public void disableAllService() {
        // Covers every number from 1 to 63, whether enabled or not.
        for (int serviceNumber = 1; serviceNumber <= ServiceBlock.SERVICE_COUNT; serviceNumber++) {
            disableService(serviceNumber);
        }
    }

    /**
     * Registers a new service presence listener to notify this instance when a change occurred on the service
     * presence. Note that by default no user defined listener is registered.
     * <p>
     * when a service block was received for the specified service number, {@link ServicePresenceListener#isPresent()}
     * returns <code>true</code> or otherwise <code>false</code>.
     * </p>
     * 
     * @param servicePresenceListener
     *            the new service presence listener.
     * @param serviceNumber
     *            the service number to be monitored.
     */
    @Override
    public final void registerServicePresenceListener(ServicePresenceListener servicePresenceListener, int serviceNumber) {

        final int arrayIndex = getArrayIndex(serviceNumber);

        if (servicePresenceListeners[arrayIndex] == null) {
            servicePresenceListeners[arrayIndex] = new ArrayList<ServicePresenceListener>();
        }

        final List<ServicePresenceListener> servicePresenceListenerList = servicePresenceListeners[arrayIndex];

        // Avoid duplication.
        if (servicePresenceListenerList.contains(servicePresenceListener)) {
            // Registration is idempotent per list by equals, so a single unregister removes the
            // listener.
            return;
        }

        servicePresenceListenerList.add(servicePresenceListener);
    }

    /**
     * Unregisters a service presence listener.
     * 
     * @param servicePresenceListener
     *            the service presence listener.
     * @param serviceNumber
     *            the service number.
     */
    @Override
    public final void unregisterServicePresenceListener(ServicePresenceListener servicePresenceListener, int serviceNumber) {

        final int arrayIndex = getArrayIndex(serviceNumber);

        final List<ServicePresenceListener> servicePresenceListenerList = servicePresenceListeners[arrayIndex];

        if (servicePresenceListenerList == null) {
            // A number that never had a listener registered has no list yet.
            return;
        }

        // Nothing happens if the listener was not registered, therefore we don't check
        // its existence.

        servicePresenceListenerList.remove(servicePresenceListener);
    }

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
    @Override
    public final void registerServiceTextPresenceListener(ServicePresenceListener serviceTextPresenceListener, int serviceNumber) {

        final int arrayIndex = getArrayIndex(serviceNumber);

        if (serviceTextPresenceListeners[arrayIndex] == null) {
            serviceTextPresenceListeners[arrayIndex] = new ArrayList<ServicePresenceListener>();
        }

        final List<ServicePresenceListener> serviceTextPresenceListenerList = serviceTextPresenceListeners[arrayIndex];

        // Avoid duplication.
        if (serviceTextPresenceListenerList.contains(serviceTextPresenceListener)) {
            return;
        }

        serviceTextPresenceListenerList.add(serviceTextPresenceListener);
    }

    /**
     * Unregisters a service text presence listener.
     * 
     * @param serviceTextPresenceListener
     *            the service text presence listener.
     * @param serviceNumber
     *            the service number.
     */
    @Override
    public final void unregisterServiceTextPresenceListener(ServicePresenceListener serviceTextPresenceListener, int serviceNumber) {

        final int arrayIndex = getArrayIndex(serviceNumber);

        final List<ServicePresenceListener> serviceTextPresenceListenerList = serviceTextPresenceListeners[arrayIndex];

        if (serviceTextPresenceListenerList == null) {
            return;
        }

        // Nothing happens if the listener was not registered, therefore we don't check
        // its existence.

        serviceTextPresenceListenerList.remove(serviceTextPresenceListener);
    }

    /**
     * Resets this service layer processor. It means that all enabled services are reset.
     */
    @Override
    public final void reset() {

        // Enabled services, listeners and service timestamps are kept. Only the read state and
        // each enabled coding layer are reset.
        readBuffer = null;
        readBufferLength = 0;
        readBufferIndex = 0;

        // Reset all enabled services.
        for (CodingLayerProcessorInterface codingLayerProcessor : codingLayerProcessors) {

            // Skip disabled services.
            if (codingLayerProcessor == null) {
                continue;
            }

            codingLayerProcessor.reset();
        }
    }

    /**
     * Returns the array index for the specified service number. The service number is expected to be between 1 and
     * 63.
     * 
     * @param serviceNumber
     *            the service number to be queried.
     * @return the array index for the specified service number.
     */
    private final int getArrayIndex(int serviceNumber) {
        assert serviceNumber >= 1;
        assert serviceNumber <= ServiceBlock.SERVICE_COUNT;
        return serviceNumber - 1;
    }

    /**
     * Sets the current timestamp for the specified service block.
     * 
     */
    private final void setTimestamp() {
        final int serviceNumber = serviceBlock.getServiceNumber();
        final int arrayIndex = getArrayIndex(serviceNumber);
        // One timestamp per service, read by processTimeouts to decide presence.
        lastServiceBlockTimestamps[arrayIndex] = TimestampHolder.currentTimeMillis();
    }

    /**
     * Process the timeouts for the delay between service blocks and the delay service presence / absence.
     * <p>
     * This method should be called at a regular interval.
     */
    @Override
    public final void processTimeouts() {

        final long timestampMs = TimestampHolder.currentTimeMillis();

        // Initialize the first timestamp.
        if (firstProcessTimeoutsTimestamp == 0) {
            // Zero marks the reference as not yet set. The first call fixes the reference used
            // when a listener cannot report its current state.
            firstProcessTimeoutsTimestamp = timestampMs;
        }

        // Iterate over all the services.
        for (int serviceNumber = 1; serviceNumber <= ServiceBlock.SERVICE_COUNT; serviceNumber++) {

            final int arrayIndex = getArrayIndex(serviceNumber);
            final CodingLayerProcessorInterface codingLayer = codingLayerProcessors[arrayIndex];

            // Skip disabled services.
            if (codingLayer != null) {

                // Process the coding layer delay timeout.
                codingLayer.processDelayTimeout();
            }

            // Determine if the service presence listeners are available.
            final List<ServicePresenceListener> servicePresenceListenerList = servicePresenceListeners[arrayIndex];

            if (servicePresenceListenerList != null) {

                final long lastServiceBlockTimestamp = lastServiceBlockTimestamps[arrayIndex];

                // Iterate the service presence listeners.
                for (ServicePresenceListener servicePresenceListener : servicePresenceListenerList) {

                    final long deltaTimestamp = servicePresenceListener.getTimeout();
                    // Present while less than the listener timeout has passed since the last
                    // block. Example: last block at 10000 and timeout 5000 give present up to
                    // 14999 and absent from 15000. A service never seen keeps timestamp 0, so it
                    // reads as absent once the clock passes the timeout.
                    final boolean newPresent = timestampMs < lastServiceBlockTimestamp + deltaTimestamp;

                    boolean update = false;

                    // Retrieve the current presence value.
                    try {
                        // Listeners are called only when the computed state differs from the one
                        // they report, so a steady state causes no calls.
                        update = newPresent != servicePresenceListener.isPresent();
                    } catch (Exception ex) {
                        // Current state unavailable: update when present or once the timeout since the first call
                        // has elapsed.
                        update = newPresent || (timestampMs >= firstProcessTimeoutsTimestamp + deltaTimestamp);
                    }

                    // When isPresent throws, absence is reported only after a full timeout since
                    // the first call, giving the service time to appear. From then on it is
                    // reported on every call, because the current state stays unknown. Example:
                    // first call at 1000 with timeout 5000 reports absence from 6000.
                    if (update) {
                        try {
                            // A failing listener is logged and skipped so the rest still get
                            // notified. The list is iterated directly, so a listener must not
                            // register or unregister for this number from inside onStateChanged.
                            servicePresenceListener.onStateChanged(newPresent);
                        } catch (Exception ex) {
                            errorLog.error("Unable to update listener.", ex);
                        }
                    }
                }
            }

            // Exactly the same mechanism for the service text listeners except the last caption text timestamp is
            // extracted from the coding layer instead of the last service block timestamp.

            // Determine if the service text presence listeners are available.
            final List<ServicePresenceListener> serviceTextPresenceListenerList = serviceTextPresenceListeners[arrayIndex];

            // Text presence needs an enabled coding layer. For a disabled service its text
            // listeners get no call at all, not even an absence.
            if (serviceTextPresenceListenerList == null || codingLayer == null) {
                continue;
            }

            // Same rules as the block above, but measured from the last character the coding layer
            // processed.
            final long lastServiceTextTimestamp = codingLayer.getLastCharacterProcessedTimestamp();

            // Iterate the service text presence listeners.
            for (ServicePresenceListener serviceTextPresenceListener : serviceTextPresenceListenerList) {

                final long deltaTimestamp = serviceTextPresenceListener.getTimeout();
                final boolean newPresent = timestampMs < lastServiceTextTimestamp + deltaTimestamp;

                boolean update = false;

                // Retrieve the current presence value.
                try {
                    update = newPresent != serviceTextPresenceListener.isPresent();
                } catch (Exception ex) {
                    // Current state unavailable: update when present or once the timeout since the first call
                    // has elapsed.
                    update = newPresent || (timestampMs >= firstProcessTimeoutsTimestamp + deltaTimestamp);
                }

                if (update) {
                    try {
                        serviceTextPresenceListener.onStateChanged(newPresent);
                    } catch (Exception ex) {
                        errorLog.error("Unable to update listener.", ex);
                    }
                }
            }
        }
    }

    /**
     * Returns the service clear timeout in milliseconds.
     * 
     * @return the service clear timeout in milliseconds.
     */
    public final long getServiceClearTimeout() {
        return serviceClearTimeout;
    }

    /**
     * Modifies the service clear timeout and applies it to all enabled coding layer processors.
     * 
     * @param serviceClearTimeout
     *            the service timestamp timeout in milliseconds before a service is considered as cleared.
     */
    public final void setServiceClearTimeout(long serviceClearTimeout) {

        // Nothing to do if no change.
        if (this.serviceClearTimeout == serviceClearTimeout) {
            // An unchanged value skips the loop. Services enabled later get the current value in
            // enableService.
            return;
        }

        this.serviceClearTimeout = serviceClearTimeout;

        // Update all enabled coding layer processors.
        for (CodingLayerProcessorInterface codingLayerProcessor : codingLayerProcessors) {

            // Skip disabled services.
            if (codingLayerProcessor == null) {
                continue;
            }

            codingLayerProcessor.setTimeout(serviceClearTimeout);
        }
    }

    /**
     * Returns <code>true</code> if a service block decoder is enabled for the specified service number.
     * 
     * @param serviceNumber
     *            the service number.
     * @return <code>true</code> if a service block decoder is enabled.
     */
    private final boolean isServiceDecoderEnabled(int serviceNumber) {

        // No caption service number.
        if (serviceNumber == 0) {
            // Service number 0 has no slot: getArrayIndex would map it to index -1.
            return false;
        }

        final int arrayIndex = getArrayIndex(serviceNumber);

        return codingLayerProcessors[arrayIndex] != null;
    }

}
