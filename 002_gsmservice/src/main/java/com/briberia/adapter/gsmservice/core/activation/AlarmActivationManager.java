/*
 * Holds an ordered list of AlarmActivationPlug instances, loaded once at class initialization from
 * the localGsmActivationPlugs.list class-path resource. Each activate or deactivate call is routed
 * to the first plug that supports the alarm URI. When the resource is absent, a single
 * DAQActivationPlug is used; an empty or all-comment file leaves no plugs, and then calls do
 * nothing.
 */
package com.briberia.adapter.gsmservice.core.activation;

import com.briberia.adapter.gsmservice.core.activation.daq.DAQActivationPlug;
import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.AlarmConsumer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmActivationManager {
	private static final Log log = LogFactory.getLog(AlarmActivationManager.class);
	
	/**
	 * Path of the file that lists the AlarmActivationPlug classes that must be used
	 * by the service
	 */
	private static final String ALARM_ACTIVATION_PLUG_LIST = "localGsmActivationPlugs.list";
	
	/**
	 * Created eagerly, so the plug list is loaded when the class is initialized.
	 */
	private static final AlarmActivationManager instance = new AlarmActivationManager();
	
	private final List<AlarmActivationPlug> activationPlugs = new ArrayList<AlarmActivationPlug>();
	
	private final Object loadLock = new Object();
	
	private boolean loaded = false;
	
	private AlarmActivationManager() {
		synchronized (loadLock) {
			if (!loaded) {
				loaded = true;
				load();
			}
		}
	}

	public static AlarmActivationManager getInstance() {
		return instance;
	}
	
	private void load() {
		// Looks for the list resource
		final URL url = getClass().getClassLoader().getResource(ALARM_ACTIVATION_PLUG_LIST);
		
		if (url != null) {
			String line, className;
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
				// Each remaining line is used untrimmed as a fully qualified class name; lines
				// that are blank, or start with # after trimming, are skipped.
				while ((line = reader.readLine()) != null) {
					if (StringUtils.isBlank(line) || line.trim().startsWith("#")) {
						continue;
					}
					className = line;
					// Finds out the class...
					try {
						boolean newPlug;
						final Class<?> uncheckedClass = Class.forName(className);
						// A class that is not an AlarmActivationPlug throws ClassCastException,
						// which the per-line handlers do not catch, so it reaches the outer
						// handler and stops reading the rest of the file.
						final Class<? extends AlarmActivationPlug> plugClass = uncheckedClass.asSubclass(AlarmActivationPlug.class);
						
						// The class is instantiated unless a plug of that class is already loaded
						newPlug = true;
						// Repeating a class name in the file yields one instance.
						for (final AlarmActivationPlug spi : activationPlugs) {
							if (plugClass.equals(spi.getClass())) {
								newPlug = false;
								break;
							}
						}
						if (newPlug) {
							// This needs an accessible no-argument constructor; otherwise the
							// exceptions below are logged and the line is skipped.
							activationPlugs.add(plugClass.newInstance());
						}
					} catch (ClassNotFoundException e) {
						log.info("Unable to load AlarmActivationPlug Class: " + className);
					} catch (InstantiationException e) {
						log.warn("Unable to instantiate AlarmActivationPlug Class: " + className);
					} catch (IllegalAccessException e) {
						log.warn("Unable to access AlarmActivationPlug Class: " + className);
					}
				}
			} catch (Exception ex) {
				log.error("Failed to read the resource file " + ALARM_ACTIVATION_PLUG_LIST, ex);
			}
		} else {
			// If the list was not found, the default plug is added
			final AlarmActivationPlug daqPlug = new DAQActivationPlug();
			activationPlugs.add(daqPlug);
		}
	}
	
	public void activate(URINode alarmUri, AlarmConsumer consumer) {
		// File order decides priority: only the first supporting plug is called, and with none the
		// call is ignored.
		for (final AlarmActivationPlug plug : activationPlugs) {
			if (plug.supportsAlarm(alarmUri)) {
				plug.activate(alarmUri, consumer);
				break;
			}
		}
	}
	
	public void deactivate(URINode alarmUri, AlarmConsumer consumer) {
		for (final AlarmActivationPlug plug : activationPlugs) {
			if (plug.supportsAlarm(alarmUri)) {
				plug.deactivate(alarmUri, consumer);
				break;
			}
		}
	}

}
