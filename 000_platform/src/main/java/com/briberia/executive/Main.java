package com.briberia.executive;

import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * The start of the program: starts this card's executive ({@link FrameExecutive}) with the
 * services of <code>executive-services.xml</code> and stops it when the JVM shuts down. The log
 * goes by <code>executive-log4j.properties</code> unless <code>-Dlog4j.configuration</code> names
 * another configuration.
 */
public final class Main {

	private static final String LOG_CONFIGURATION = "executive-log4j.properties";

	private Main() {
	}

	public static void main(String[] args) {
		if (System.getProperty("log4j.configuration") == null) {
			URL configuration = Main.class.getClassLoader().getResource(LOG_CONFIGURATION);
			if (configuration != null) {
				LogManager.resetConfiguration();
				PropertyConfigurator.configure(configuration);
			}
		}
		Log log = LogFactory.getLog(Main.class);
		final FrameExecutive executive;
		try {
			executive = FrameExecutive.getInstance();
			executive.start();
		} catch (ExecutiveException e) {
			log.fatal("The executive cannot start", e);
			System.exit(1);
			return;
		}
		final CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			executive.stop();
			stopped.countDown();
		}, "executive shutdown"));
		try {
			stopped.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
