package com.briberia.icontrol.service;

import net.jini.entry.AbstractEntry;

/**
 * Jini attribute identifying a service as a resource of a domain: its display name, an id unique
 * in the domain and the domain.
 */
public class ServiceResource2 extends AbstractEntry {
	private static final long serialVersionUID = 1L;

	public String name;
	public String resourceId;
	public String domain;

	/** for Jini template matching and deserialization */
	public ServiceResource2() {
	}

	public ServiceResource2(String name, String resourceId, String domain) {
		this.name = name;
		this.resourceId = resourceId;
		this.domain = domain;
	}
}
