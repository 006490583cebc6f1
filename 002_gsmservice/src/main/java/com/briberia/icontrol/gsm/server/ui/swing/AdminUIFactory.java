package com.briberia.icontrol.gsm.server.ui.swing;

import java.io.Serializable;

/**
 * The Swing administration UI factory of the GSM service, registered with the service in a Jini
 * UIDescriptor for the AdminUI role. It travels marshalled to the clients.
 */
public class AdminUIFactory implements Serializable {
	private static final long serialVersionUID = 1L;

	public AdminUIFactory() {
	}
}
