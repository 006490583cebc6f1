package com.briberia.common.util;

import java.util.prefs.Preferences;

/**
 * The user's preferences of the tools, by path (a node below the user root) and key.
 */
public final class PreferencesFacade {

	private static final PreferencesFacade INSTANCE = new PreferencesFacade();

	private PreferencesFacade() {
	}

	public static PreferencesFacade getInstance() {
		return INSTANCE;
	}

	private static Preferences node(String path) {
		return Preferences.userRoot().node(path);
	}

	public String get(String path, String key, String def) {
		return node(path).get(key, def);
	}

	public void put(String path, String key, String value) {
		node(path).put(key, value);
	}

	public int getInt(String path, String key, int def) {
		return node(path).getInt(key, def);
	}

	public void putInt(String path, String key, int value) {
		node(path).putInt(key, value);
	}

	public boolean getBoolean(String path, String key, boolean def) {
		return node(path).getBoolean(key, def);
	}

	public void putBoolean(String path, String key, boolean value) {
		node(path).putBoolean(key, value);
	}

	/**
	 * @return the ints stored as a comma separated text, or def when there is none or it is not
	 *         such a list
	 */
	public int[] getStringBasedIntArray(String path, String key, int[] def) {
		String text = node(path).get(key, null);
		if (text == null || text.isEmpty()) {
			return def;
		}
		String[] parts = text.split(",");
		int[] values = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				values[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return def;
		}
		return values;
	}

	public void putStringBasedIntArray(String path, String key, int[] values) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				text.append(',');
			}
			text.append(values[i]);
		}
		node(path).put(key, text.toString());
	}
}
