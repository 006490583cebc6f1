package com.briberia.monako.data.bean.equipmentlayout;

import java.util.ArrayList;
import java.util.List;

import com.briberia.monako.data.bean.Bean;

/**
 * The links between the frame's ports and the devices. One per store, under the UUID
 * {@link #SINGLETON_UUID}.
 */
public class DeviceNetworkBean extends Bean {

	private static final long serialVersionUID = 1L;

	public static final String SINGLETON_UUID = "DeviceNetworkBeanSingleton";

	private List<LinkBean> linkBeans = new ArrayList<LinkBean>();

	public DeviceNetworkBean() {
		setUUID(SINGLETON_UUID);
	}

	public List<LinkBean> getLinkBeans() {
		return linkBeans;
	}

	public void setLinkBeans(List<LinkBean> linkBeans) {
		this.linkBeans = linkBeans;
	}
}
