package com.briberia.monako.data.bean.equipmentlayout;

import com.briberia.monako.data.bean.Bean;

/**
 * The equipment layout of the frame, as text (its form is read by the equipment configuration of
 * com.briberia.monako.sam.hat.spi). One per store, under the UUID {@link #SINGLETON_UUID}.
 */
public class EquipmentLayoutBean extends Bean {

	private static final long serialVersionUID = 1L;

	public static final String SINGLETON_UUID = "EquipmentLayoutBeanSingleton";

	private long lastModifiedTime;
	private String layout;

	public EquipmentLayoutBean() {
		setUUID(SINGLETON_UUID);
	}

	/** @return when the layout was last changed, in ms since the epoch */
	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	/** @return the frames, slots, cards and ports, as EquipmentPhysicalConfiguration reads them */
	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}
}
