package com.briberia.monako.data.bean.executive;

import com.briberia.monako.data.bean.Bean;

/**
 * This machine's address and system name. One per store, under the UUID {@link #SINGLETON_UUID}.
 */
public class MachineConfigBean extends Bean {

	private static final long serialVersionUID = 1L;

	public static final String SINGLETON_UUID = "MachineConfigBeanSingleton";

	private String machineInetAddress;
	private String systemName;

	public MachineConfigBean() {
		setUUID(SINGLETON_UUID);
	}

	public String getMachineInetAddress() {
		return machineInetAddress;
	}

	public void setMachineInetAddress(String machineInetAddress) {
		this.machineInetAddress = machineInetAddress;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}
}
