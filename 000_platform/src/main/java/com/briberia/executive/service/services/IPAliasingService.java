package com.briberia.executive.service.services;

import com.briberia.commons.lang.FrameSettings;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives this card the frame's own address (<code>com.briberia.executive.machine.inetaddress</code>)
 * as an alias on its network interface (<code>com.briberia.executive.machine.interface</code>,
 * eth0 by default), as the frame's master does. The address must not be held by another host.
 * A development system does not change its network: the alias is only recorded.
 */
public final class IPAliasingService implements Serviceable {

	private static final Log log = LogFactory.getLog(IPAliasingService.class);

	private static final String ADDRESS_PROPERTY = "com.briberia.executive.machine.inetaddress";
	private static final String INTERFACE_PROPERTY = "com.briberia.executive.machine.interface";
	private static final int REACH_TIMEOUT_MS = 1000;

	private static final IPAliasingService INSTANCE = new IPAliasingService();

	/** The alias added to the interface; null when none. */
	private String alias;
	private boolean started;

	static {
		FrameSettings.load();
	}

	private IPAliasingService() {
	}

	public static IPAliasingService getInstance() {
		return INSTANCE;
	}

	/**
	 * @throws ServiceException when the address is unset, held by another host or cannot be added
	 */
	public synchronized void start(String[] args) throws ServiceException {
		if (started) {
			return;
		}
		String text = System.getProperty(ADDRESS_PROPERTY, "");
		if (text.isEmpty()) {
			throw new ServiceException("No machine address is set (" + ADDRESS_PROPERTY + ")");
		}
		try {
			InetAddress address = InetAddress.getByName(text);
			if (NetworkInterface.getByInetAddress(address) != null) {
				log.info("The machine address " + text + " is ours already");
			} else if (address.isReachable(REACH_TIMEOUT_MS)) {
				throw new ServiceException("The machine address " + text + " is held by another host");
			} else if (NativeInfo.isDevelopmentSystem()) {
				log.info("Development system: the machine address " + text + " is not added to the network");
			} else {
				String device = System.getProperty(INTERFACE_PROPERTY, "eth0");
				run("ip", "addr", "add", text, "dev", device);
				alias = text + " dev " + device;
				log.info("Machine address " + alias + " added");
			}
		} catch (IOException e) {
			throw new ServiceException("Cannot take the machine address " + text, e);
		}
		started = true;
	}

	public void reload(String[] args) {
	}

	public synchronized void stop() {
		if (alias != null) {
			String[] parts = alias.split(" dev ");
			try {
				run("ip", "addr", "del", parts[0], "dev", parts[1]);
				log.info("Machine address " + alias + " removed");
			} catch (IOException | ServiceException e) {
				log.error("Cannot remove the machine address " + alias, e);
			}
			alias = null;
		}
		started = false;
	}

	private static void run(String... command) throws IOException, ServiceException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			int exit = process.waitFor();
			if (exit != 0) {
				throw new ServiceException(String.join(" ", command) + " failed with exit code " + exit);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceException(String.join(" ", command) + " was interrupted", e);
		}
	}
}
