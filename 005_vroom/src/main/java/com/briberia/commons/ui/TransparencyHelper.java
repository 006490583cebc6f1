package com.briberia.commons.ui;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;

/**
 * Finds graphics configurations in which translucent windows can be drawn.
 */
public class TransparencyHelper {

	private TransparencyHelper() {
	}

	/**
	 * Returns the first configuration of the device that supports translucency,
	 * or the device's default configuration when none does.
	 */
	public static GraphicsConfiguration getCompatibleGraphicsConfiguration(GraphicsDevice device) {
		for (GraphicsConfiguration configuration : device.getConfigurations()) {
			if (configuration.isTranslucencyCapable()) {
				return configuration;
			}
		}
		return device.getDefaultConfiguration();
	}
}
