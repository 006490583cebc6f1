package com.briberia.icontrol.service;

import net.jini.entry.AbstractEntry;

/**
 * Jini attribute placing a service in the logical tree of the clients. The levels of the path are
 * separated by "!@#$".
 */
public class LogicalPath extends AbstractEntry {
	private static final long serialVersionUID = 1L;

	public String path;

	/** for Jini template matching and deserialization */
	public LogicalPath() {
	}

	public LogicalPath(String path) {
		this.path = path;
	}
}
