package com.briberia.monako.data.bean.user;

import com.briberia.monako.data.bean.BeanClassEnum;

/**
 * Names of a user's preferences in a room.
 */
public final class RoomPreferences {

	private RoomPreferences() {
	}

	/**
	 * @return the uid of the user's <code>index</code>-th preferred bean of that type, for example
	 *         <code>FULLSCREEN_ZONE.1</code>
	 */
	public static String preferenceUidfactory(BeanClassEnum<?> type, int index) {
		return type.getName() + "." + index;
	}
}
