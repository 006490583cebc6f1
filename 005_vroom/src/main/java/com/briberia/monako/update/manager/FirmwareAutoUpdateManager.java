package com.briberia.monako.update.manager;

import com.briberia.monako.command.dictionary.UpdatePackage;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.PCodeFactory;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMX;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Brings the cards inserted in the frame to the newest package available for
 * them. The packages are files <code>&lt;name&gt;_&lt;packageNumber&gt;.pkg</code> in
 * the directory of the system property
 * <code>com.briberia.monako.update.manager.packageDir</code> (default
 * <code>/data/packages</code>), where the name is the card id. A card whose package
 * number (as the frame's card detector reports it) is lower than the newest file's
 * gets that file on the command bus, under the update lock and with the progress
 * on the dashboard. One card is updated at a time; a card removed before its turn
 * is skipped.
 */
public class FirmwareAutoUpdateManager {

	private static final Log log = LogFactory.getLog(FirmwareAutoUpdateManager.class);

	private static final String PACKAGE_DIR_KEY = "com.briberia.monako.update.manager.packageDir";
	private static final String CARD_DETECTOR_NAME = "com.briberia.adapter.vroom:name=FrameCardDetector";

	/** What the frame's card detector tells of the card in a hard slot. */
	public interface CardView {
		boolean isCardPresent(int slot);

		int getFirmwareVersion(int slot);

		String getCardId(int slot);
	}

	private final UpdateDashboardProxy dashboard;
	private final Set<Integer> pendingSlots = Collections.synchronizedSet(new LinkedHashSet<Integer>());
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "AutoUpdate");
		thread.setDaemon(true);
		return thread;
	});

	public FirmwareAutoUpdateManager(UpdateDashboardProxy dashboard) {
		this.dashboard = dashboard;
	}

	public void cardAdded(int hardSlot) {
		update(hardSlot, null, "slot " + hardSlot);
	}

	public void cardRemoved(int hardSlot) {
		pendingSlots.remove(hardSlot);
	}

	/**
	 * Queues the update of a card.
	 *
	 * @param packageName the name of its packages, or null for its card id
	 * @param cardName    the card as the dashboard names it
	 */
	void update(final int hardSlot, final String packageName, final String cardName) {
		if (pendingSlots.add(hardSlot)) {
			worker.execute(() -> {
				if (pendingSlots.remove(hardSlot)) {
					updateCard(hardSlot, packageName, cardName);
				}
			});
		}
	}

	private void updateCard(int hardSlot, String packageName, String cardName) {
		int packageNumber;
		File packageFile;
		try {
			CardView card = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(),
					new ObjectName(CARD_DETECTOR_NAME), CardView.class);
			if (!card.isCardPresent(hardSlot)) {
				return;
			}
			String name = packageName != null ? packageName : card.getCardId(hardSlot);
			packageFile = findNewestPackage(name);
			if (packageFile == null) {
				log.debug("No package for " + cardName + " (" + name + ")");
				return;
			}
			packageNumber = getPackageNumber(packageFile);
			int cardPackageNumber = card.getFirmwareVersion(hardSlot);
			if (packageNumber <= cardPackageNumber) {
				log.debug(cardName + " runs package " + cardPackageNumber + ", up to date");
				return;
			}
		} catch (Exception e) {
			log.warn("Cannot check the package of " + cardName, e);
			return;
		}

		String process = "Auto update of " + cardName;
		try {
			UpdateLockManager.getUpdateLockManager().checkAndAcquireUpdateLock(process);
		} catch (UpdateLockManager.LockNotAvailable e) {
			log.warn("Not updating " + cardName + ": " + e.getMessage());
			return;
		}
		try {
			log.info("Updating " + cardName + " to package " + packageNumber + " from " + packageFile);
			dashboard.show("Updating " + cardName + " to package " + packageNumber);
			UpdatePackage pcode = (UpdatePackage) PCodeFactory.getInstance().newPCode(UpdatePackage.class);
			pcode.setDestinationSlotId((byte) hardSlot);
			pcode.setPackageNumber(packageNumber);
			pcode.setData(Files.readAllBytes(packageFile.toPath()));
			CommandProcessorFactory.getCommandProcessor().execute(pcode);
		} catch (Exception e) {
			log.error("Update of " + cardName + " failed", e);
		} finally {
			UpdateLockManager.getUpdateLockManager().releaseUpdateLock(process);
			dashboard.hide();
		}
	}

	private static File findNewestPackage(String name) {
		File[] files = new File(System.getProperty(PACKAGE_DIR_KEY, "/data/packages")).listFiles();
		File newest = null;
		if (files != null) {
			for (File file : files) {
				if (file.getName().matches(Pattern.quote(name) + "_\\d+\\.pkg") && getPackageNumber(file) >= 0
						&& (newest == null || getPackageNumber(file) > getPackageNumber(newest))) {
					newest = file;
				}
			}
		}
		return newest;
	}

	private static final Pattern PACKAGE_FILE = Pattern.compile(".*_(\\d+)\\.pkg");

	/** The number of a package file, or -1 if its name has none. */
	private static int getPackageNumber(File file) {
		Matcher matcher = PACKAGE_FILE.matcher(file.getName());
		return matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
	}
}
