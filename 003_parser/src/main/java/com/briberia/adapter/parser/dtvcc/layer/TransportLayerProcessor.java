/*
 * Splits a caption byte stream into three-byte triplets, checks each flag byte and drives a
 * packet-layer processor. A valid start triplet closes any open packet and opens a new one, and
 * valid data triplets append two bytes while a packet is open. Invalid 708 triplets close the open
 * packet only when the packet layer reports it complete. The isPacketOver flag is the state kept
 * across calls, so triplets must arrive in stream order, and reset returns this object and the
 * packet layer to the no-open-packet state.
 */
package com.briberia.adapter.parser.dtvcc.layer;

import com.briberia.adapter.parser.dtvcc.DTVCCParser;
import com.briberia.adapter.parser.dtvcc.tools.Mask;

import org.apache.log4j.Logger;

public final class TransportLayerProcessor implements TransportLayerProcessorInterface {

    private static final Logger traceLog = Logger
            .getLogger(TransportLayerProcessor.class);
    private static final Logger errorLog = Logger
            .getLogger(DTVCCParser.class);

    /**
     * Expected value of the top five bits of every flag byte; a mismatch is logged but the triplet
     * is still processed.
     */
    private static final int MARKER = 0xf8;

    private final PacketLayerProcessorInterface packetLayerProcessor;
    /**
     * True while no packet is open; data triplets are dropped while it is set, and only a valid
     * start triplet clears it.
     */
    private boolean isPacketOver;

    public TransportLayerProcessor(
            final PacketLayerProcessorInterface packetLayerProcessor) {
        assert packetLayerProcessor != null;
        this.packetLayerProcessor = packetLayerProcessor;
        // Calling reset here makes a new instance start with no open packet and also resets the
        // packet layer it wraps.
        reset();
    }// TransportLayerProcessor(PacketLayerProcessor)

    public final void reset() {
        isPacketOver = true;
        packetLayerProcessor.reset();
    }// reset()

    public final void processRawData(final byte[] data, final int index,
            final int length) {
        assert data != null;
        assert (length % 3) == 0;
        assert data.length >= index + length;
        if (((length % 3) != 0) || (data.length < (index + length))) {
            if (errorLog.isDebugEnabled()) {
                errorLog.error("Invalid data size: " + length);
            }// if
        }// if
        final int endIndex = index + length;
        // Each pass consumes one flag byte and two data bytes; for example, index 0 and length 6
        // handle bytes 0-2 and then 3-5.
        for (int i = index; i < endIndex; i += 3) {
            final byte flags = data[i];
            // The mask keeps only the top five bits of the low byte, so sign extension of the byte
            // does not matter; 0xFC & 0xF8 gives 0xF8 and passes.
            final int marker = ((int) flags) & 0xf8;
            final byte cc_data1 = data[i + 1];
            final byte cc_data2 = data[i + 2];

            final byte cc_type = (byte) Mask.extract(flags, 0, 3);
            final boolean cc_valid = Mask.extract(flags, 2, 1) == 1;

            if (marker != MARKER) {
                if (errorLog.isDebugEnabled()) {
                    errorLog.error("Invalid marker bits: "
                            + Integer.toHexString(flags));
                }// if
            }// if

            processRawData(cc_valid, cc_type, cc_data1, cc_data2);
        }// for
    }// processRawData(byte[], int, int)

    public final void processRawData(final byte[] data) {
        processRawData(data, 0, data.length);
    }// processRawData(byte[])

    public final void processRawData(final boolean cc_valid,
            final byte cc_type, final byte cc_data1, final byte cc_data2) {
        // The type name and the message are built only when trace debug logging is on.
        if (traceLog.isDebugEnabled()) {
            String cc_type_string = Integer.toString(cc_type);

            switch (cc_type) {
            case CC_TYPE_00_NTSC_LINE_21_FIELD_0_CLOSED_CAPTIONS:
                cc_type_string = "608Field0";
                break;
            case CC_TYPE_01_NTSC_LINE_21_FIELD_1_CLOSED_CAPTIONS:
                cc_type_string = "608Field1";
                break;
            case CC_TYPE_10_DTVCC_CHANNEL_PACKET_DATA:
                cc_type_string = "708Data";
                break;
            case CC_TYPE_11_DTVCC_CHANNEL_PACKET_START:
                cc_type_string = "708Start";
                break;
            }// switch

            traceLog.debug("Tripplet: cc_valid=" + Boolean.toString(cc_valid)
                    + " cc_type=" + cc_type_string + " cc_data1="
                    + Integer.toHexString(0xff & cc_data1) + " cc_data2="
                    + Integer.toHexString(0xff & cc_data2));
        }// if

        switch (cc_type) {
        case CC_TYPE_00_NTSC_LINE_21_FIELD_0_CLOSED_CAPTIONS:
        case CC_TYPE_01_NTSC_LINE_21_FIELD_1_CLOSED_CAPTIONS:
            // 608 caption data is ignored here
            break;
        case CC_TYPE_10_DTVCC_CHANNEL_PACKET_DATA:
            if (cc_valid) {
                // Data arriving while no packet is open, such as before the first start triplet,
                // is discarded.
                if (!isPacketOver) {
                    packetLayerProcessor.addPacketContent(cc_data1, cc_data2);
                }// if
            } else {
                endOfPacket(false);
            }// else
            break;
        case CC_TYPE_11_DTVCC_CHANNEL_PACKET_START:
            if (cc_valid) {
                // Forced close: an open packet ends before the new one whether or not the packet
                // layer considers it complete.
                endOfPacket(true);

                // The first data byte goes to startNewPacket, and the second becomes the packet's
                // first content byte.
                packetLayerProcessor.startNewPacket(cc_data1);
                packetLayerProcessor.addPacketContent(cc_data2);

                isPacketOver = false;
            } else {
                endOfPacket(false);
            }// else
            break;
        default:
            // Any cc_type outside 0 to 3 aborts processing with an unchecked exception.
            throw new RuntimeException("Invalid cc_type: " + cc_type);
        }// switch
    }// processRawData(boolean, byte, byte, byte)

    private final void endOfPacket(final boolean force) {
        if (!isPacketOver) {
            // Closes when forced or when the packet layer reports completeness; otherwise the
            // packet stays open and later data triplets keep appending to it.
            if (force || packetLayerProcessor.isPacketComplete()) {
                packetLayerProcessor.endCurrentPacket();
                isPacketOver = true;
            } else {
                if (traceLog.isDebugEnabled()) {
                    traceLog.debug("Invalid tripplet "
                            + "before packet completion.");
                }// if
            }// else
        }// if
    }// endOfPacket(boolean)
}// class TransportLayerProcessor
