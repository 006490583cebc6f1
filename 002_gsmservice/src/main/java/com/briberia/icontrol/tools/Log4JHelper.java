package com.briberia.icontrol.tools;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Configures the log4j singleton of a process started on its own.
 */
public class Log4JHelper {
	/** how often an external configuration file is checked for changes, in ms */
	private static final long WATCH_DELAY = 60000L;

	private Log4JHelper() {
	}

	/**
	 * Configures log4j. When the "log4j.configuration" system property names an existing file, that
	 * file is loaded (XML or properties, by its extension) and watched for changes. Otherwise the
	 * configuration log4j found by itself on the class path is kept, and if there is none, the root
	 * logger writes to the console.
	 */
	public static synchronized void configureEx() {
		String name = System.getProperty("log4j.configuration");
		if (name != null && new File(name).isFile()) {
			if (name.toLowerCase().endsWith(".xml")) {
				DOMConfigurator.configureAndWatch(name, WATCH_DELAY);
			} else {
				PropertyConfigurator.configureAndWatch(name, WATCH_DELAY);
			}
		} else if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
	}
}
