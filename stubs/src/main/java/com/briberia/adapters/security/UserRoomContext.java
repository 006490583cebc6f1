// Stand-in for the sign-in (security) service, an outside server: it gives each user's room preferences
// from a small properties file.
package com.briberia.adapters.security;

import java.util.Map;

/**
 * The preferences of one user in one room.
 */
public class UserRoomContext {
	private final String userUid;
	private final String roomUuid;
	private final Map<String, String> preferences;

	UserRoomContext(String userUid, String roomUuid, Map<String, String> preferences) {
		this.userUid = userUid;
		this.roomUuid = roomUuid;
		this.preferences = preferences;
	}

	/** The value of the preference, or null when the user has none. */
	public String lookupPreference(String prefUid) {
		return preferences.get(prefUid);
	}

	public String toString() {
		return userUid + " in " + roomUuid + ": " + preferences;
	}
}
