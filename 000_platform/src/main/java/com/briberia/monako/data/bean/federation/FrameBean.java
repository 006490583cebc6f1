package com.briberia.monako.data.bean.federation;

import java.io.Serializable;

/**
 * One frame of the federation.
 */
public class FrameBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String ipAddress;
	private String model;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
