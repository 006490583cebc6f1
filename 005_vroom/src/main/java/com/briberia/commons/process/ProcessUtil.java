package com.briberia.commons.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs an operating-system command, waits for it and returns its exit code.
 * Both output streams are read while the command runs, so a chatty command
 * cannot block on a full pipe.
 */
public class ProcessUtil {

	private static final Log log = LogFactory.getLog(ProcessUtil.class);

	/** Exit code returned when the command could not be run or waited for. */
	private static final int NOT_RUN = -1;

	private ProcessUtil() {
	}

	/**
	 * Runs a command line (split on white space, no shell). Its output is logged
	 * under the given label.
	 *
	 * @return the exit code, or -1 if the command could not be run
	 */
	public static int loadProcess(String cmdLine, String label) {
		try {
			return logged(Runtime.getRuntime().exec(cmdLine), label);
		} catch (IOException e) {
			log.error(label + ": cannot run [" + cmdLine + "]", e);
			return NOT_RUN;
		}
	}

	/**
	 * Runs a command given as its argument vector. Its output is logged under the
	 * given label.
	 *
	 * @return the exit code, or -1 if the command could not be run
	 */
	public static int loadProcess(String[] argv, String label) {
		try {
			return logged(Runtime.getRuntime().exec(argv), label);
		} catch (IOException e) {
			log.error(label + ": cannot run " + String.join(" ", argv), e);
			return NOT_RUN;
		}
	}

	/**
	 * Runs a command line and copies its standard output and standard error into
	 * the given writers.
	 *
	 * @return the exit code, or -1 if the wait was interrupted
	 * @throws IOException if the command cannot be run or its output read
	 */
	public static int loadProcess(String cmdLine, Writer out, Writer err) throws IOException {
		return run(Runtime.getRuntime().exec(cmdLine), out, err);
	}

	private static int logged(Process process, String label) {
		StringWriter out = new StringWriter();
		StringWriter err = new StringWriter();
		int exitCode;
		try {
			exitCode = run(process, out, err);
		} catch (IOException e) {
			log.error(label + ": cannot read the command output", e);
			return NOT_RUN;
		}
		if (log.isDebugEnabled()) {
			log.debug(label + " returned " + exitCode);
			if (out.getBuffer().length() > 0) {
				log.debug(label + " output: " + out);
			}
		}
		if (err.getBuffer().length() > 0) {
			log.warn(label + " error output: " + err);
		}
		return exitCode;
	}

	private static int run(final Process process, Writer out, final Writer err) throws IOException {
		process.getOutputStream().close();
		final IOException[] errFailure = new IOException[1];
		Thread errReader = new Thread("ProcessUtil stderr") {
			public void run() {
				try {
					copy(process.getErrorStream(), err);
				} catch (IOException e) {
					errFailure[0] = e;
				}
			}
		};
		errReader.setDaemon(true);
		errReader.start();
		try {
			copy(process.getInputStream(), out);
			errReader.join();
			if (errFailure[0] != null) {
				throw errFailure[0];
			}
			return process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			process.destroy();
			return NOT_RUN;
		}
	}

	private static void copy(InputStream in, Writer out) throws IOException {
		Reader reader = new InputStreamReader(in);
		try {
			char[] chunk = new char[1024];
			int n;
			while ((n = reader.read(chunk)) != -1) {
				out.write(chunk, 0, n);
			}
			out.flush();
		} finally {
			reader.close();
		}
	}
}
