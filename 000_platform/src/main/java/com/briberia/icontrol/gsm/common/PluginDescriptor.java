package com.briberia.icontrol.gsm.common;

import java.io.Serializable;

/**
 * A kind of plug-in the server can create: its class name and a description.
 */
public class PluginDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String className;
	private final String description;

	public PluginDescriptor(String className, String description) {
		this.className = className;
		this.description = description;
	}

	public String getClassName() {
		return className;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return className + " (" + description + ")";
	}
}
