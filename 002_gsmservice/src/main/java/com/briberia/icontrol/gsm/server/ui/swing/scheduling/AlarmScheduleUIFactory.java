package com.briberia.icontrol.gsm.server.ui.swing.scheduling;

import java.io.Serializable;

/**
 * The Swing schedule editor UI factory of the GSM service, registered with the service in a Jini
 * UIDescriptor for the given role. It travels marshalled to the clients.
 */
public class AlarmScheduleUIFactory implements Serializable {
	private static final long serialVersionUID = 1L;

	/** the UI role this factory is registered for */
	private final String role;

	public AlarmScheduleUIFactory(String role) {
		this.role = role;
	}

	public String toString() {
		return "AlarmScheduleUIFactory[" + role + "]";
	}
}
