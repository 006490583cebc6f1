package com.briberia.monako.update.manager;

/**
 * Brings the output cards inserted in the frame to the newest output software.
 * All output cards run the same package, named <code>kxo</code> in the package
 * directory of {@link FirmwareAutoUpdateManager}, whose queue they share so that
 * one card is updated at a time.
 */
public class KXOAutoUpdateManager {

	private static final String PACKAGE_NAME = "kxo";

	private final FirmwareAutoUpdateManager updater;

	/**
	 * @param dashboard the dashboard, which the firmware manager already shows the progress on
	 */
	public KXOAutoUpdateManager(UpdateDashboardProxy dashboard, FirmwareAutoUpdateManager firmwareManager) {
		this.updater = firmwareManager;
	}

	/**
	 * @param nodeName the output card's node name, such as <code>kxslot12</code>
	 */
	public void cardAdded(int hardSlot, String nodeName) {
		updater.update(hardSlot, PACKAGE_NAME, nodeName);
	}

	public void cardRemoved(int hardSlot, String nodeName) {
		updater.cardRemoved(hardSlot);
	}
}
