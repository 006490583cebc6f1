// Empty placeholder for the alarm server's own client screen, the alarm chooser: the Swing GSM client is not in
// this repo. The service registers this factory so that its UI descriptor is there; it makes no window.
package com.briberia.icontrol.gsm.server.ui.swing;

import java.io.Serializable;

/**
 * The Swing alarm chooser UI factory of the GSM service, registered with the service in a Jini
 * UIDescriptor for the given role (the main UI, the alarm tree). It travels marshalled to the
 * clients.
 */
public class AlarmChooserFactory implements Serializable {
	private static final long serialVersionUID = 1L;

	/** the UI role this factory is registered for */
	private final String role;

	public AlarmChooserFactory(String role) {
		this.role = role;
	}

	public String toString() {
		return "AlarmChooserFactory[" + role + "]";
	}
}
