// Stand-in for the sign-in (security) service, an outside server: it gives each user's room preferences
// from a small properties file.
package com.briberia.adapters.security;

import com.briberia.monako.dao.NotFoundException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives the user room contexts. The preferences are read, at each call, from the file named by the
 * system property {@value #PREFERENCES_PROPERTY}, or else from the class path resource
 * {@value #PREFERENCES_RESOURCE}: one line per preference, <code>userUid/roomUuid/prefUid=value</code>.
 */
public class SecurityProviderFactory {
	public static final String PREFERENCES_PROPERTY = "com.briberia.adapters.security.preferences";
	public static final String PREFERENCES_RESOURCE = "userRoomPreferences.properties";

	private static final Log log = LogFactory.getLog(SecurityProviderFactory.class);
	private static final SecurityProviderFactory instance = new SecurityProviderFactory();

	private SecurityProviderFactory() {
	}

	public static SecurityProviderFactory getInstance() {
		return instance;
	}

	/**
	 * The preferences of the user in the room; NotFoundException when the user has none there.
	 */
	public UserRoomContext getUserRoomContext(String userUid, String roomUuid) throws NotFoundException {
		String prefix = userUid + "/" + roomUuid + "/";
		Map<String, String> preferences = new HashMap<String, String>();
		Properties all = load();
		for (String key : all.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				preferences.put(key.substring(prefix.length()), all.getProperty(key));
			}
		}
		if (preferences.isEmpty()) {
			throw new NotFoundException("no preferences for user " + userUid + " in room " + roomUuid);
		}
		return new UserRoomContext(userUid, roomUuid, preferences);
	}

	private static Properties load() {
		Properties properties = new Properties();
		String file = System.getProperty(PREFERENCES_PROPERTY);
		try {
			InputStream in = (file != null) ? new FileInputStream(file)
					: SecurityProviderFactory.class.getClassLoader().getResourceAsStream(PREFERENCES_RESOURCE);
			if (in != null) {
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			log.error("cannot read the user room preferences" + (file != null ? " of " + file : ""), e);
		}
		return properties;
	}
}
