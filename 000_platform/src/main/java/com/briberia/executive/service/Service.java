package com.briberia.executive.service;

import java.net.InetAddress;

/**
 * A service to run on a card: a definition, bound to a device (URI and uid, empty for a frame
 * service) and to the logical slot of the card that runs it. Ordered by name, URI and uid.
 */
public class Service extends ServiceDefinition implements Comparable<Service> {

	private static final int STOPPED = 0;
	private static final int RUNNING = 1;

	private String deviceUri = "";
	private String deviceUid = "";
	private InetAddress inetAddress;
	private Integer logicalSlotId;
	private int state = STOPPED;

	public Service(ServiceDefinition definition) {
		super(definition);
	}

	public String getDeviceUri() {
		return deviceUri;
	}

	public void setDeviceUri(String deviceUri) {
		this.deviceUri = deviceUri;
	}

	public String getDeviceUid() {
		return deviceUid;
	}

	public void setDeviceUid(String deviceUid) {
		this.deviceUid = deviceUid;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public void setInetAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	public Integer getLogicalSlotId() {
		return logicalSlotId;
	}

	public void setLogicalSlotId(Integer logicalSlotId) {
		this.logicalSlotId = logicalSlotId;
	}

	/**
	 * @return 1 when running, 0 when stopped
	 */
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isRunning() {
		return state == RUNNING;
	}

	public int compareTo(Service other) {
		int order = getName().compareTo(other.getName());
		if (order == 0) {
			order = deviceUri.compareTo(other.deviceUri);
		}
		if (order == 0) {
			order = deviceUid.compareTo(other.deviceUid);
		}
		return order;
	}

	@Override
	public String toString() {
		return getName() + (deviceUri.isEmpty() ? "" : " [" + deviceUri + "]") + (deviceUid.isEmpty() ? "" : " uid " + deviceUid)
				+ " on slot " + logicalSlotId + (isRunning() ? " (running)" : " (stopped)");
	}
}
