package com.briberia.monako.update.manager;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UpdateLockManagerTest {

	@Test
	void lockIsHeldUntilReleasedByAnyone() throws Exception {
		UpdateLockManager lock = UpdateLockManager.getUpdateLockManager();
		lock.checkAndAcquireUpdateLock("XAdmin - apply");
		try {
			assertThrows(UpdateLockManager.LockNotAvailable.class, () -> lock.checkAndAcquireUpdateLock("Auto update"));
		} finally {
			lock.releaseUpdateLock("ServicesManager - Becomes master.");
		}
		lock.checkAndAcquireUpdateLock("Auto update");
		lock.releaseUpdateLock("Auto update");
	}
}
