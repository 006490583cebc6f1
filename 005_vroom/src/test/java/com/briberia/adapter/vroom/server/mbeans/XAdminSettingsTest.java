package com.briberia.adapter.vroom.server.mbeans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briberia.adapter.vroom.data.NTPConfigBean;

import java.io.File;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The system settings that XAdmin applies are answered by XAdmin started again. As the
 * program's run does with ./conf, the folder of the file written is ahead of the shipped
 * kxsystem.properties on the class path: here the test classes' folder.
 */
class XAdminSettingsTest {

	static final File APPLIED;

	static {
		try {
			APPLIED = new File(new File(XAdminSettingsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "kxsystem.properties");
			System.setProperty("com.briberia.store.directory", Files.createTempDirectory("xadmin").toString());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty(XAdmin.KXSYSTEM_PROPERTIES_FILE, APPLIED.getPath());
	}

	@AfterAll
	static void removeTheAppliedSettings() {
		APPLIED.delete();
		new File(APPLIED.getPath() + ".local").delete();
	}

	@Test
	void appliedSettingsAreAnsweredAfterARestart() throws Exception {
		XAdmin xadmin = XAdmin.getInstance();
		NTPConfigBean ntp = xadmin.getNTPConfig();
		assertEquals("UTC", ntp.getTimeZone().getID());
		ntp.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
		xadmin.setNTPConfig(ntp);
		xadmin.apply();
		// a new start reads the bundles afresh
		ResourceBundle.clearCache(XAdmin.class.getClassLoader());
		assertEquals("Europe/Paris", new XAdmin().getNTPConfig().getTimeZone().getID());
	}

	@Test
	void aSettingsFileWithoutTheMachineAddressIsStillRead() throws Exception {
		Files.writeString(APPLIED.toPath(), "com.briberia.executive.ntp.timezone=Asia/Tokyo\n");
		ResourceBundle.clearCache(XAdmin.class.getClassLoader());
		try {
			assertEquals("Asia/Tokyo", new XAdmin().getNTPConfig().getTimeZone().getID());
		} finally {
			APPLIED.delete();
			ResourceBundle.clearCache(XAdmin.class.getClassLoader());
		}
	}
}
