package com.briberia.monako.data.bean.device;

import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.equipmentlayout.DeviceModelBean;

/**
 * A device connected to the frame, of a model.
 */
public class DeviceBean extends Bean {

	private static final long serialVersionUID = 1L;

	private DeviceModelBean deviceModel;

	public DeviceModelBean getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(DeviceModelBean deviceModel) {
		this.deviceModel = deviceModel;
	}
}
