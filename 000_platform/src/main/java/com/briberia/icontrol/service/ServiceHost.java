package com.briberia.icontrol.service;

import java.net.InetAddress;

import net.jini.entry.AbstractEntry;

/**
 * Jini attribute telling on which host a service runs.
 */
public class ServiceHost extends AbstractEntry {
	private static final long serialVersionUID = 1L;

	/** the host of the service */
	public InetAddress address;

	/** for Jini template matching and deserialization */
	public ServiceHost() {
	}

	public ServiceHost(InetAddress address) {
		this.address = address;
	}
}
