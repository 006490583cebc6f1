/*
 * Decodes a DTVCC caption stream by linking layer processors and exposing them behind
 * DTVCCParserInterface. The constructor joins the transport, packet and service layers.
 * enableService then attaches a coding layer and an interpretation layer to the service layer for
 * one service number, and the interpretation layer writes into a WindowsModel. Each raw-data entry
 * point stores the caller's timestamp in the shared TimestampHolder before handing bytes to the
 * transport layer. Service directory bytes take a separate path through the descriptor processor,
 * and processTimeouts limits how often the service layer's timeouts run.
 */
package com.briberia.adapter.parser.dtvcc;

import com.briberia.adapter.parser.dtvcc.converter.WindowsModelConverter;
import com.briberia.adapter.parser.dtvcc.layer.CodingLayerProcessor;
import com.briberia.adapter.parser.dtvcc.layer.CodingLayerProcessorInterface;
import com.briberia.adapter.parser.dtvcc.layer.InterpretationLayerProcessor;
import com.briberia.adapter.parser.dtvcc.layer.InterpretationLayerProcessorInterface;
import com.briberia.adapter.parser.dtvcc.layer.PacketLayerProcessor;
import com.briberia.adapter.parser.dtvcc.layer.ServiceDescriptorProcessor;
import com.briberia.adapter.parser.dtvcc.layer.ServiceDescriptorProcessorInterface;
import com.briberia.adapter.parser.dtvcc.layer.ServiceLayerProcessor;
import com.briberia.adapter.parser.dtvcc.layer.ServiceLayerProcessorInterface;
import com.briberia.adapter.parser.dtvcc.layer.TransportLayerProcessor;
import com.briberia.adapter.parser.dtvcc.layer.TransportLayerProcessorInterface;
import com.briberia.adapter.parser.dtvcc.model.window.WindowsModel;
import com.briberia.adapter.parser.dtvcc.tools.TimestampHolder;
import com.briberia.monako.data.types.TextModel;
import com.briberia.monako.data.types.dtvcc.ServiceDescriptor;
import com.briberia.monako.data.types.dtvcc.ServiceDescriptorListener;
import com.briberia.monako.data.types.dtvcc.ServicePresenceListener;
import com.briberia.monako.parser.spi.DTVCCParserInterface;

public final class DTVCCParser implements DTVCCParserInterface {
	// Minimum interval (ms) between timeout checks; can be overridden by a system property
	public static final int TIMEOUT_PROCESSING_INTERVAL = 
        Integer.getInteger(DTVCCParser.class.getCanonicalName() + ".TIMEOUT_PROCESSING_INTERVAL", 50);

	/**
	 * Entry point for caption channel bytes; it wraps a packet layer that is built around
	 * serviceLayerProcessor.
	 */
	private final TransportLayerProcessorInterface transportLayerProcessor;
	private final ServiceDescriptorProcessorInterface serviceDescriptorProcessor;
	private final ServiceLayerProcessorInterface serviceLayerProcessor;
	/**
	 * Timestamp of the last timeout pass that ran; it starts at 0, so the first processTimeouts
	 * call with a timestamp above TIMEOUT_PROCESSING_INTERVAL runs one.
	 */
	private long lastTimeoutProcessing;

	public DTVCCParser() {
		// The service layer is built first because the packet layer's constructor needs it; this
		// one instance is shared by the transport chain and by the enable, disable and listener
		// calls.
		serviceLayerProcessor = new ServiceLayerProcessor();
		transportLayerProcessor = new TransportLayerProcessor(new PacketLayerProcessor(serviceLayerProcessor));
		serviceDescriptorProcessor = new ServiceDescriptorProcessor();
	}

	/**
	 * Switches textModel to HD mode and creates a fresh WindowsModel with a WindowsModelConverter
	 * as its change listener, so window edits are rendered into textModel; the service is then
	 * enabled with a null descriptor listener.
	 */
	public final void enableService(int serviceNumber, TextModel textModel) {
		textModel.setMode(TextModel.TextMode.DTVCC_HD);
		final WindowsModel windowsModel = new WindowsModel();
		final WindowsModelConverter windowsModelConverter = new WindowsModelConverter(windowsModel, textModel);
		windowsModel.setChangeListener(windowsModelConverter);
		enableService(serviceNumber, windowsModel, null);
	}

	/**
	 * Each call builds a new coding and interpretation layer pair bound to windowsModel and hands
	 * it to the service layer for serviceNumber; the descriptor listener is registered first, for
	 * that service number.
	 */
	public final void enableService(int serviceNumber, WindowsModel windowsModel, ServiceDescriptorListener serviceDescriptorListener) {
		serviceDescriptorProcessor.register(serviceDescriptorListener, serviceNumber);
		final InterpretationLayerProcessorInterface interpretationLayerProcessor = new InterpretationLayerProcessor(
				windowsModel);
		final CodingLayerProcessorInterface codingLayerProcessor = new CodingLayerProcessor(interpretationLayerProcessor);
		serviceLayerProcessor.enableService(serviceNumber, codingLayerProcessor);
	}

	/**
	 * Only the service layer is told; a descriptor listener registered by enableService stays
	 * registered until unregisterServiceDescriptorListener is called.
	 */
	public final void disableService(int serviceNumber) {
		serviceLayerProcessor.disableService(serviceNumber);
	}

	/**
	 * All three raw-data overloads store the caller's timestamp in TimestampHolder before passing
	 * data to the transport layer.
	 */
	public final void processDTVCCTransportChannelRawData(byte[] data, long timeStamp) {
		TimestampHolder.setCurrentTimeMillis(timeStamp);
		transportLayerProcessor.processRawData(data);
	}

	public final void processDTVCCTransportChannelRawData(byte[] data, int from, int length, long timeStamp) {
		TimestampHolder.setCurrentTimeMillis(timeStamp);
		transportLayerProcessor.processRawData(data, from, length);
	}

	public void processDTVCCTransportChannelRawData(boolean isCCHeader, byte ccTypeHeader, byte ccData1,
			byte ccData2, long timeStamp) {
		TimestampHolder.setCurrentTimeMillis(timeStamp);
		transportLayerProcessor.processRawData(isCCHeader, ccTypeHeader, ccData1, ccData2);
	}

	@Override
	public final void processDTVCCServiceDirectoryRawData(byte[] data) {
		serviceDescriptorProcessor.processRawData(data);
	}

	@Override
	public void processTimeouts(long timeStamp) {
		TimestampHolder.setCurrentTimeMillis(timeStamp);
		if (lastTimeoutProcessing + TIMEOUT_PROCESSING_INTERVAL < timeStamp) {
			serviceLayerProcessor.processTimeouts();
			lastTimeoutProcessing = timeStamp;
		}
	}

	public final ServiceDescriptor[] getServiceDescriptorList() {
		return serviceDescriptorProcessor.getServiceDescriptorList();
	}

	public final void registerServicePresenceListener(ServicePresenceListener serviceStateListener, int serviceNumber) {
		serviceLayerProcessor.registerServicePresenceListener(serviceStateListener, serviceNumber);
	}

	public final void unregisterServicePresenceListener(ServicePresenceListener serviceStateListener,
			int serviceNumber) {
		serviceLayerProcessor.unregisterServicePresenceListener(serviceStateListener, serviceNumber);
	}

	public final void registerServiceTextPresenceListener(ServicePresenceListener serviceStateListener, int serviceNumber) {
		serviceLayerProcessor.registerServiceTextPresenceListener(serviceStateListener, serviceNumber);
	}

	public final void unregisterServiceTextPresenceListener(ServicePresenceListener serviceStateListener,
			int serviceNumber) {
		serviceLayerProcessor.unregisterServiceTextPresenceListener(serviceStateListener, serviceNumber);
	}

	public final void setClearTimeout(long clearTimeout) {
		serviceLayerProcessor.setServiceClearTimeout(clearTimeout);
	}

	public final void registerServiceDescriptorListener(ServiceDescriptorListener serviceDescriptorListener,
			int serviceNumber) {
		serviceDescriptorProcessor.register(serviceDescriptorListener, serviceNumber);
	}

	public final void unregisterServiceDescriptorListener(ServiceDescriptorListener serviceDescriptorListener,
			int serviceNumber) {
		serviceDescriptorProcessor.unregister(serviceDescriptorListener, serviceNumber);
	}

	/**
	 * Without a service number the listener goes through registerAll, and the matching unregister
	 * goes through unregisterAll.
	 */
	public final void registerServiceDescriptorListener(ServiceDescriptorListener serviceDescriptorListener) {
		serviceDescriptorProcessor.registerAll(serviceDescriptorListener);
	}

	public final void unregisterServiceDescriptorListener(ServiceDescriptorListener serviceDescriptorListener) {
		serviceDescriptorProcessor.unregisterAll(serviceDescriptorListener);
	}

	/**
	 * The service layer is not called here, and lastTimeoutProcessing keeps its value.
	 */
	public final void reset() {
		transportLayerProcessor.reset();
		serviceDescriptorProcessor.reset();
	}
}
