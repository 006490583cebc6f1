package com.briberia.icontrol.service;

import java.net.URI;

import net.jini.entry.AbstractEntry;

/**
 * Jini attribute naming the alarm that sums up the health of a service.
 */
public class OverallAlarm extends AbstractEntry {
	private static final long serialVersionUID = 1L;

	/** the URI of the alarm */
	public URI uri;

	/** for Jini template matching and deserialization */
	public OverallAlarm() {
	}

	public OverallAlarm(URI uri) {
		this.uri = uri;
	}
}
