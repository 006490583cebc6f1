package com.briberia.monako.data.types;

import java.util.EnumMap;
import java.util.Map;

/**
 * When each line 21 service (CC1-CC4, T1-T4, XDS) was last seen in the stream.
 */
public class CCServiceModel {

	/** The services; no_service fills slot 0 of the session numbering. */
	public enum CCServiceTypes {
		no_service, cc1_service, tt1_service, cc2_service, tt2_service, cc3_service, tt3_service, cc4_service,
		tt4_service, xds_service
	}

	private final Map<CCServiceTypes, Long> timestamps = new EnumMap<CCServiceTypes, Long>(CCServiceTypes.class);
	private CCServiceChangeListener listener;

	public CCServiceModel() {
	}

	public synchronized void setChangeListener(CCServiceChangeListener listener) {
		this.listener = listener;
	}

	public synchronized void setTimestamp(CCServiceTypes service, long timestamp) {
		timestamps.put(service, timestamp);
		if (listener != null) {
			listener.onCCServiceModelChanged();
		}
	}

	/** @return when the service was last seen, or 0 */
	public synchronized long getTimestamp(CCServiceTypes service) {
		final Long timestamp = timestamps.get(service);
		return timestamp == null ? 0 : timestamp;
	}

	@Override
	public synchronized String toString() {
		return "CCServiceModel" + timestamps;
	}
}
