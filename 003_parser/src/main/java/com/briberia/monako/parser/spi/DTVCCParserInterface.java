package com.briberia.monako.parser.spi;

import com.briberia.monako.data.types.TextModel;
import com.briberia.monako.data.types.dtvcc.ServiceDescriptor;
import com.briberia.monako.data.types.dtvcc.ServiceDescriptorListener;
import com.briberia.monako.data.types.dtvcc.ServicePresenceListener;

/**
 * CEA-708 (DTVCC) parser: transport channel bytes in, one text model per enabled service out.
 */
public interface DTVCCParserInterface {

	/** Renders the given service (1..63) into textModel. */
	void enableService(int serviceNumber, TextModel textModel);

	void disableService(int serviceNumber);

	/** @param data cc_data triplets (flags, cc_data_1, cc_data_2) */
	void processDTVCCTransportChannelRawData(byte[] data, long timeStamp);

	void processDTVCCTransportChannelRawData(byte[] data, int from, int length, long timeStamp);

	void processDTVCCTransportChannelRawData(boolean isCCHeader, byte ccTypeHeader, byte ccData1, byte ccData2, long timeStamp);

	/** @param data one 8-byte caption service descriptor */
	void processDTVCCServiceDirectoryRawData(byte[] data);

	/** Fires the presence listeners whose state changed by timeStamp. */
	void processTimeouts(long timeStamp);

	ServiceDescriptor[] getServiceDescriptorList();

	void registerServicePresenceListener(ServicePresenceListener listener, int serviceNumber);

	void unregisterServicePresenceListener(ServicePresenceListener listener, int serviceNumber);

	void registerServiceTextPresenceListener(ServicePresenceListener listener, int serviceNumber);

	void unregisterServiceTextPresenceListener(ServicePresenceListener listener, int serviceNumber);

	void setClearTimeout(long clearTimeout);

	void registerServiceDescriptorListener(ServiceDescriptorListener listener, int serviceNumber);

	void unregisterServiceDescriptorListener(ServiceDescriptorListener listener, int serviceNumber);

	void registerServiceDescriptorListener(ServiceDescriptorListener listener);

	void unregisterServiceDescriptorListener(ServiceDescriptorListener listener);

	void reset();
}
