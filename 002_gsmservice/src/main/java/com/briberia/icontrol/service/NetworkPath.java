package com.briberia.icontrol.service;

import net.jini.entry.AbstractEntry;

/**
 * Jini attribute placing a service in the network tree of the clients (the host's path).
 */
public class NetworkPath extends AbstractEntry {
	private static final long serialVersionUID = 1L;

	public String path;

	/** for Jini template matching and deserialization */
	public NetworkPath() {
	}

	public NetworkPath(String path) {
		this.path = path;
	}
}
