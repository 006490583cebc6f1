// Empty placeholder for the alarm server's own client screen, the administration screen: the Swing GSM client is not in
// this repo. The service registers this factory so that its UI descriptor is there; it makes no window.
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
