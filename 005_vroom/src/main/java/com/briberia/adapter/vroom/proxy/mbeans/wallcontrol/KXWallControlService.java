/*
 * Drives a two-head X11 display wall through shell commands: it generates the Xorg setup, starts
 * or stops the X server, and resizes each head with xrandr. configUpdated is the entry point. With
 * no previous config it only starts X. Otherwise it compares each head with its predecessor and
 * either restarts X together with the wall JVM, or stops, resizes and restarts only the heads that
 * changed. Native command failures are logged rather than thrown, except in saveConfigToHW, which
 * pushes the node property file to the hardware and fails loudly.
 */
package com.briberia.adapter.vroom.proxy.mbeans.wallcontrol;

import com.briberia.adapter.vroom.ServicesManager;
import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.proxy.mbeans.X11HeadInfo;
import com.briberia.adapter.vroom.server.mbeans.XAdmin;
import com.briberia.commons.process.ProcessUtil;
import com.briberia.monako.data.bean.head.ResolutionSettingsBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KXWallControlService extends AbstractLinuxWallControlService {

	private static final Log log = LogFactory.getLog(KXWallControlService.class);

	/**
	 * System property naming the base path of the per-head resolution history files; the head
	 * number is appended to it.
	 */
	private static final String XORG_CURRENT_RESOLUTION_FILE = "com.briberia.adapter.vroom.lastX11Config";

	/**
	 * Generate a customized Xorg server using the template previously
	 * generated. Starts the Xorg server
	 * 
	 * @param activeConfig
	 */
	private void startX11Server(List<X11HeadInfo> activeConfig) {

		log.debug("startX11Server");

		// Needs at least two heads, since the rotations of heads 0 and 1 are passed to the
		// generator script; a shorter list makes get(1) throw.
		String cmd = "/etc/X11/gen " + activeConfig.get(0).getX11Rotation()
				+ " " + activeConfig.get(1).getX11Rotation();

		log.debug("executing command: " + cmd);
		if (ProcessUtil.loadProcess(cmd, "gen") != 0) {
			log.warn("failed native execution. [" + cmd + "]");
		}

		cmd = "/etc/init.d/xorg start";

		log.debug("starting X server 1");
		// A failed start is retried once as a restart. Either way execution continues and the
		// heads are still resized.
		if (ProcessUtil.loadProcess(cmd, "xorg start") != 0) {
			log.warn("failed native execution 1. [" + cmd + "]");
			cmd = "/etc/init.d/xorg restart";
			log.warn("restarting X server");
			if (ProcessUtil.loadProcess(cmd, "xorg restart") != 0) {
				log.warn("failed native execution 1.1. [" + cmd + "]");
			}
		}

		resizeX11screens(activeConfig);
	}

	/**
	 * Stops the Xorg server
	 */
	private void stopX11Server() {

		log.debug("stopX11Server");

		String cmd = "/bin/kxoutil -x 0";
		if (ProcessUtil.loadProcess(cmd, cmd) != 0) {
			log.warn("failed native execution. [" + cmd + "]");
		}
		log.debug("executed " + cmd);

		cmd = "/etc/init.d/xorg stop";

		log.debug("stoping X server");
		if (ProcessUtil.loadProcess(cmd, "xorg stop") != 0) {
			log.warn("failed native execution. [" + cmd + "]");
		}
		log.debug("executed " + cmd);
	}

	protected void resizeX11screens(List<X11HeadInfo> activeConfig) {
		// Resize display manually :
		for (X11HeadInfo x11Head : activeConfig) {
			resizeX(x11Head);
		}
	}

	/**
	 * Resizes the head's display with xrandr, falling back on 60Hz when the
	 * requested frame rate fails, and saves the command used.
	 * 
	 * @param display
	 *            new config
	 */
	private void resizeX(X11HeadInfo display) {

		log.debug("resizeX(" + display + ")");

		try {
			// The frame rate is rounded for xrandr, so 59.6 becomes "-r 60".
			String cmd = "/usr/X11R6/bin/xrandr -d " + display.getDisplayName()
					+ " -s " + display.getWidth() + "x" + display.getHeight()
					+ " -r " + Math.round(display.getFrameRate());

			log.debug("resizeX on headNumber: " + display.getHeadNumber()
					+ " executed : " + cmd);
			if (ProcessUtil.loadProcess(cmd, "xrandr") != 0) {
				// Example: a head asking for 75Hz that xrandr rejects is retried with "-r 60", and
				// that fallback command is the one saved. If the rate was already 60 there is
				// nothing to fall back to.
				if (display.getFrameRate() != 60) {
					cmd = "/usr/X11R6/bin/xrandr -d " + display.getDisplayName()
							+ " -s " + display.getWidth() + "x"
							+ display.getHeight() + " -r 60";

					log.warn("resizeX failed with " + display.getFrameRate()
							+ "Hz on headNumber: " + display.getHeadNumber()
							+ ". Fallback on 60Hz with cmd : " + cmd);
					if (ProcessUtil.loadProcess(cmd, "xrandr") != 0) {
						log.warn("failed native execution. [" + cmd + "]");
					}

				} else {
					log.warn("failed native execution. [" + cmd + "]");
				}
			}
			// Saved whatever the xrandr outcome, so the history holds the last command tried, not
			// necessarily one that succeeded.
			saveCurrentResolution(cmd, display.getHeadNumber());
		} catch (ArrayIndexOutOfBoundsException e) {
			log.error("headnumber is out of range " + display.getHeadNumber());
		}
	}

	/**
	 * Keep an history of the current resolution on each head.
	 * 
	 * @param config
	 *            string containing the 'xrandr' command
	 * @param headNumber
	 *            head number
	 */
	private void saveCurrentResolution(String config, int headNumber) {

		// With the default path, head 1 is recorded in "/etc/X11/lastConfig1". Each call
		// overwrites that head's file.
		String fileName = System.getProperty(XORG_CURRENT_RESOLUTION_FILE,
				"/etc/X11/lastConfig");

		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName
					+ headNumber));
			out.write(config);
			out.close();
		} catch (IOException e) {
			log.warn("cannot save current X11 settings.");
		}
	}

	/**
	 * Calls the 'gen_dtd_template' script with "DATABASE" as template file
	 * name.
	 */
	private void generateX11ServerConfig() {
		log.debug("generateX11ServerConfig");
		String cmd = "/etc/X11/gen_dtd_template DATABASE";
		log.debug("executing command: " + cmd);

		if (ProcessUtil.loadProcess(cmd, "gen_dtd_template") != 0) {
			log.warn("failed native execution. [" + cmd + "]");
		}
	}

	private void restartX11Server(List<X11HeadInfo> activeConfig) {
		// We stop and start the wall.
		stopWallJVM();
		stopX11Server();
		startX11Server(activeConfig);
		startWallJVM();
	}

	/**
	 * This method can be long, since it will read the entire xorg.conf file to
	 * try to find the required frequency
	 * 
	 * @param headConfig the head to test
	 * @return true if the resolution (resolution + freq) is known by X, false
	 * otherwise.
	 */
	private boolean isResolutionSupportedByXServer(X11HeadInfo headConfig) {
		boolean found = false;
		ResolutionSettingsBean resolution = headConfig.getResolutionSettings();
		String resolutionToFind = resolution.getHorizontalActive() + "x"
				+ resolution.getVerticalActive() + "@"
				+ resolution.getFrequency() / 100f + "Hz";
		BufferedReader reader = null;
		try {
			File xorg_conf = new File("/etc/X11/xorg.conf");
			reader = new BufferedReader(new FileReader(
					xorg_conf));
			String line;
			while ((line = reader.readLine()) != null) {
				// A plain substring match on each line; the first hit ends the scan.
				if (StringUtils.contains(line, resolutionToFind)) {
					found = true;
					break;
				}
			}
		} catch (FileNotFoundException e) {
			log.error("isResolutionSupportedByX - Cannot check if the resolution ["
					+ resolutionToFind
					+ "] is supported by the XServer since we cannot find the xorg.conf file.", e);
		} catch (IOException e) {
			log.error("isResolutionSupportedByX - Error while reading xorg.conf file.", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					log.warn("isResolutionSupportedByX - Cannot close xorg.conf file.", e);
				}
			}
		}
		// A missing or unreadable xorg.conf leaves found false, so the caller treats the
		// resolution as unknown and regenerates the configuration.
		if (!found && log.isInfoEnabled()) {
			log.info("The resolution ["
					+ resolutionToFind
					+ "] is not known by the XServer. We will regenerate the xorg.conf file.");
		}
		return found;
	}

	@Override
	public void configUpdated(List<X11HeadInfo> previousConfig,
			List<X11HeadInfo> activeConfig) {

		// First configuration: X is not running yet, so it is started without a stop or a JVM
		// restart.
		if (previousConfig == null) {
			startX11Server(activeConfig);
		} else {
			log.debug("head config change");

			boolean needXServerRestart = false;
			// Walks the active heads by index and reads the same index from previousConfig, which
			// must therefore hold at least as many heads.
			for (int headNumber = 0; headNumber < activeConfig.size(); headNumber++) {
				X11HeadInfo head = activeConfig.get(headNumber);
				X11HeadInfo previousHead = previousConfig.get(headNumber);
				if (head.isRotationNeeded(previousHead)) {
					needXServerRestart = true;
					log.debug("Head " + headNumber
							+ " have changed its rotation.");
				} else if (!isResolutionSupportedByXServer(head)) {
					needXServerRestart = true;
					log.debug("Head "
							+ headNumber
							+ " resolution ["
							+ head.getWidth()
							+ "x"
							+ head.getHeight()
							+ "@"
							+ head.getFrameRate()
							+ "] is not known by the XServer. Will update the XServer config.");

					// Regenerates the template once per unknown head, before the single restart
					// below, so the restarted X server picks up the new modes.
					generateX11ServerConfig();
				}
			}

			log.debug("need to restart XServer: " + needXServerRestart);

			if (needXServerRestart) {
				// We stop and start the wall.
				restartX11Server(activeConfig);
			} else {
				// Without a restart, each head is handled alone. A head needing a resize, or
				// differing from its predecessor in any other way, is stopped, resized and started
				// again, while identical heads are left running.
				for (int headNumber = 0; headNumber < activeConfig.size(); headNumber++) {
					X11HeadInfo head = activeConfig.get(headNumber);
					X11HeadInfo previousHead = previousConfig.get(headNumber);
					if (head.isResizeNeeded(previousHead)) {
						stopHead(headNumber);
						resizeX(head);
						startHead(headNumber);
					} else if (!head.equals(previousHead)) {
						stopHead(headNumber);
						resizeX(head);
						startHead(headNumber);
					}
				}
			}
		}
	}

	public void saveConfigToHW() throws VroomException, IOException {
		// Load file from property.
		String fileName = System
				.getProperty("com.briberia.executive.KXSYSTEM_PROPERTIES_FILE");
		// The property is mandatory; without it nothing is run and an IOException is thrown.
		if (fileName == null) {
			log.error("No node configuration file. Is com.briberia.executive.KXSYSTEM_PROPERTIES_FILE defined?");
			throw new IOException(
					"Configuration file is not specified through property com.briberia.executive.KXSYSTEM_PROPERTIES_FILE");
		}
		String kxSystemPropertyLocationAbsolutePath = new File(fileName).getAbsolutePath();

		int slot = ServicesManager.getInstance().getOurSlot();

		String synchIPToHWCommand;
		// The master, and any slot in frame A, sync without "-l"; every other slot adds "-l".
		if (ServicesManager
				.getInstance().isMaster() || XAdmin.isSlotInFrameA(slot)) {
			synchIPToHWCommand = "/bin/kxoutil" + " -C "
					+ kxSystemPropertyLocationAbsolutePath + "";
		} else {
			// Slaves outside frame A use the -l option
			synchIPToHWCommand = "/bin/kxoutil" + " -l" + " -C "
					+ kxSystemPropertyLocationAbsolutePath + "";
		}

		int ret = ProcessUtil.loadProcess(synchIPToHWCommand,
				synchIPToHWCommand);
		// Unlike the X server commands, a non-zero exit here is turned into a VroomException.
		if (ret != 0) {
			log.error("failed native execution '" + synchIPToHWCommand
					+ "' returned " + ret);
			throw new VroomException("Cannot synch IP config to hardware.");
		} else {
			log.info("card config updated with " + synchIPToHWCommand);
		}
	}

}
