package com.briberia.commons.lang;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * The settings of this frame and card (<code>frame.properties</code> on the class path: name and
 * address of the frame, our slot, the frame model, the JMX URL prototype...). They are published
 * as system properties, where the services read them; a system property already set (for example
 * with <code>-D</code>) keeps its value.
 */
public final class FrameSettings {

	/** The class path resource holding the settings. */
	public static final String RESOURCE = "frame.properties";

	private static boolean loaded;

	private FrameSettings() {
	}

	/**
	 * Publishes the settings as system properties, once.
	 *
	 * @throws IllegalStateException when the settings cannot be read
	 */
	public static synchronized void load() {
		if (loaded) {
			return;
		}
		Properties settings = new Properties();
		try (InputStream in = FrameSettings.class.getClassLoader().getResourceAsStream(RESOURCE)) {
			if (in == null) {
				throw new IllegalStateException("The frame settings " + RESOURCE + " are not on the class path");
			}
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("The frame settings " + RESOURCE + " cannot be read", e);
		}
		for (Map.Entry<Object, Object> setting : settings.entrySet()) {
			String key = (String) setting.getKey();
			if (System.getProperty(key) == null) {
				System.setProperty(key, ((String) setting.getValue()).trim());
			}
		}
		loaded = true;
	}
}
