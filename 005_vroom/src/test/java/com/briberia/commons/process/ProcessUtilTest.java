package com.briberia.commons.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessUtilTest {

	@Test
	void outputsAndExitCodeOfACommand(@TempDir Path dir) throws Exception {
		File script = dir.resolve("report").toFile();
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"out $1\"\necho err >&2\nexit 3\n");
		script.setExecutable(true);
		StringWriter out = new StringWriter();
		StringWriter err = new StringWriter();

		assertEquals(3, ProcessUtil.loadProcess(script + " eth0", out, err));
		assertEquals("out eth0\n", out.toString());
		assertEquals("err\n", err.toString());
	}

	@Test
	void commandThatCannotRunGivesMinusOne() {
		assertEquals(-1, ProcessUtil.loadProcess("/nonexistent/command -x", "missing"));
		assertEquals(0, ProcessUtil.loadProcess(new String[] { "/bin/sh", "-c", "echo ok" }, "sh"));
	}
}
