package com.briberia.store;

/**
 * Holds the store of this program, made when first asked for.
 */
public final class StoreFactory {

	private static Store instance;

	private StoreFactory() {
	}

	public static synchronized Store getStoreInstance() {
		if (instance == null) {
			instance = new Store();
		}
		return instance;
	}

	/**
	 * Reads the store again from its files (for example once another card became the database
	 * master); the DAOs stay the same objects and their observers get an UPDATEALL.
	 */
	public static synchronized void reinitialize() {
		if (instance != null) {
			instance.reload();
		}
	}
}
