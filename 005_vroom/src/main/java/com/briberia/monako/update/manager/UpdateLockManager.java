package com.briberia.monako.update.manager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The frame's update lock: one process at a time may change the software or the
 * settings of the cards. Any process may release it, so that a new master frees a
 * lock left by the old one.
 */
public class UpdateLockManager {

	private static final Log log = LogFactory.getLog(UpdateLockManager.class);

	/** The lock is held by another process. */
	public static class LockNotAvailable extends Exception {
		private static final long serialVersionUID = 1L;

		public LockNotAvailable(String message) {
			super(message);
		}
	}

	private static final UpdateLockManager instance = new UpdateLockManager();

	private String owner;

	private UpdateLockManager() {
	}

	public static UpdateLockManager getUpdateLockManager() {
		return instance;
	}

	/**
	 * Takes the lock for the named process.
	 *
	 * @throws LockNotAvailable if a process holds it already
	 */
	public synchronized void checkAndAcquireUpdateLock(String process) throws LockNotAvailable {
		if (owner != null) {
			throw new LockNotAvailable("The update lock is held by " + owner);
		}
		owner = process;
		log.info("Update lock taken by " + process);
	}

	/** Frees the lock, whoever holds it. */
	public synchronized void releaseUpdateLock(String reason) {
		if (owner != null) {
			log.info("Update lock of " + owner + " released: " + reason);
		}
		owner = null;
	}
}
