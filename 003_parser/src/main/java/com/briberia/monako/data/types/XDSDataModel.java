package com.briberia.monako.data.types;

import java.util.EnumMap;
import java.util.Map;

/**
 * Extended Data Services (line 21, field 2) values of one class: the formatted text of each data
 * type, the content advisory rating and the time each type was last received.
 */
public class XDSDataModel {

	/** Current or future programme. */
	public enum XDSDataClass {
		CURRENT, FUTURE
	}

	public enum XDSDataTypes {
		UNSUPPORTED, VCHIP_RATING, TIME_DATE, NETWORK_NAME, STATION_ID, PROGRAM_ID, TIMEZONE, PROGRAM_DESC,
		PROGRAM_LENGTH, PROGRAM_TYPE, PROGRAM_NAME, CHANNEL_NUMBER, TSID, ELAPSED_TIME, CGMS_A, APS,
		ANALOG_SOURCE, AUDIO_MAIN, AUDIO_SAP, CAPTION_SERVICE_1, CAPTION_SERVICE_2, CAPTION_SERVICE_3,
		CAPTION_SERVICE_4, CAPTION_SERVICE_5, CAPTION_SERVICE_6, CAPTION_SERVICE_7, CAPTION_SERVICE_8,
		WEATHER_SERVICE, WEATHER_MESSAGE
	}

	/** Content advisory ratings of the MPA, U.S. TV, Canadian English and Canadian French systems. */
	public enum VChipRating {
		NONE, MPA_NA, MPA_G, MPA_PG, MPA_PG13, MPA_R, MPA_NC17, MPA_X, MPA_NR,
		US_NONE, US_TVY, US_TVY7, US_TVG, US_TVPG, US_TV14, US_TVMA,
		CANENG_E, CANENG_C, CANENG_PLUSC8, CANENG_G, CANENG_PG, CANENG_PLUS14, CANENG_PLUS18,
		CANFRE_E, CANFRE_G, CANFRE_PLUS8ANS, CANFRE_PLUS13ANS, CANFRE_PLUS16ANS, CANFRE_PLUS18ANS,
		NON_US, CANFRE_INV, CANENG_INV
	}

	private final Map<XDSDataTypes, String> data = new EnumMap<XDSDataTypes, String>(XDSDataTypes.class);
	private final Map<XDSDataTypes, Long> timestamps = new EnumMap<XDSDataTypes, Long>(XDSDataTypes.class);
	private VChipRating vChipRating = VChipRating.NONE;
	private XDSModelChangeListener listener;

	public XDSDataModel() {
	}

	public synchronized void setChangeListener(XDSModelChangeListener listener) {
		this.listener = listener;
	}

	public synchronized void setXDSData(XDSDataTypes type, String text) {
		if (text.equals(data.put(type, text))) {
			return;
		}
		if (listener != null) {
			listener.onXDSDataChanged(type);
		}
	}

	/** @return the formatted text of the type, or null when none was received */
	public synchronized String getXDSData(XDSDataTypes type) {
		return data.get(type);
	}

	public synchronized void setVChipRating(VChipRating rating) {
		if (rating == vChipRating) {
			return;
		}
		vChipRating = rating;
		if (listener != null) {
			listener.onXDSDataChanged(XDSDataTypes.VCHIP_RATING);
		}
	}

	public synchronized VChipRating getVChipRating() {
		return vChipRating;
	}

	/** Records when the type was last received. */
	public synchronized void setTimestamp(XDSDataTypes type, long timestamp) {
		timestamps.put(type, timestamp);
		if (listener != null) {
			listener.onXDSModelChanged();
		}
	}

	/** @return when the type was last received, or 0 */
	public synchronized long getTimestamp(XDSDataTypes type) {
		final Long timestamp = timestamps.get(type);
		return timestamp == null ? 0 : timestamp;
	}

	@Override
	public synchronized String toString() {
		return "XDSDataModel[" + data + " rating=" + vChipRating + "]";
	}
}
