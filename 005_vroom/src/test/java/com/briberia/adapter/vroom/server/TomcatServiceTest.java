package com.briberia.adapter.vroom.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briberia.commons.lang.Serviceable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * On a frame (not a development system) TomcatService restarts the web server
 * through /etc/init.d/tomcat when it starts and stops it when it stops. The web server is the
 * init script stand-in (stubs/bin/tomcat), put at that path for the test when nothing is there;
 * it keeps its state in /tmp/tomcat-standin/state.
 */
class TomcatServiceTest {

	@Test
	void startRestartsAndStopStopsTheWebServer() throws Exception {
		File script = new File("/etc/init.d/tomcat");
		boolean installed = !script.exists();
		if (installed) {
			script.getParentFile().mkdirs();
			Assumptions.assumeTrue(script.getParentFile().canWrite(), "/etc/init.d/tomcat cannot be put in place");
			Files.copy(new File("stubs/bin/tomcat").toPath(), script.toPath(), StandardCopyOption.REPLACE_EXISTING);
			script.setExecutable(true);
		}
		File state = new File("/tmp/tomcat-standin/state");
		try {
			System.setProperty("com.briberia.commons.lang.NativeInfo.developmentSystem", "false");
			Serviceable tomcat = (Serviceable) Class.forName(TomcatService.class.getName()).getConstructor().newInstance();
			tomcat.start(new String[0]);
			assertEquals("running", read(state));
			tomcat.stop();
			for (long end = System.currentTimeMillis() + 10000; !"stopped".equals(read(state)) && System.currentTimeMillis() < end;) {
				Thread.sleep(50);
			}
			assertEquals("stopped", read(state));
		} finally {
			if (installed) {
				script.delete();
			}
		}
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}
}
