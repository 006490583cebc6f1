package com.briberia.icontrol.gsm.common;

import java.io.Serializable;

/**
 * Names one plug-in instance: its class and its instance id. The variant is its description.
 */
public class PluginHandle implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String className;
	private final String instance;
	private final String variant;

	public PluginHandle(String className, String instance, String variant) {
		this.className = className;
		this.instance = instance;
		this.variant = variant;
	}

	public String getClassName() {
		return className;
	}

	public String getInstance() {
		return instance;
	}

	public String getVariant() {
		return variant;
	}

	/**
	 * @param type a plug-in class name
	 * @return whether this instance is a plug-in of that type
	 */
	public boolean isA(String type) {
		return className.equals(type);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PluginHandle)) {
			return false;
		}
		PluginHandle handle = (PluginHandle) other;
		return className.equals(handle.className) && instance.equals(handle.instance);
	}

	@Override
	public int hashCode() {
		return className.hashCode() * 31 + instance.hashCode();
	}

	@Override
	public String toString() {
		return className + "#" + instance + " (" + variant + ")";
	}
}
