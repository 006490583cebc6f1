/*
 * Declares how caption triplets are fed to the transport layer, either as raw byte arrays or one
 * decoded triplet at a time, and defines the four cc_type codes.
 */
package com.briberia.adapter.parser.dtvcc.layer;

public interface TransportLayerProcessorInterface {

    byte CC_TYPE_00_NTSC_LINE_21_FIELD_0_CLOSED_CAPTIONS = 0;
    byte CC_TYPE_01_NTSC_LINE_21_FIELD_1_CLOSED_CAPTIONS = 1;
    byte CC_TYPE_10_DTVCC_CHANNEL_PACKET_DATA = 2;
    byte CC_TYPE_11_DTVCC_CHANNEL_PACKET_START = 3;

    void reset();

    void processRawData(final byte[] data, final int index, final int length);

    void processRawData(final byte[] data);

    void processRawData(final boolean cc_valid, final byte cc_type,
            final byte cc_data1, final byte cc_data2);

}
