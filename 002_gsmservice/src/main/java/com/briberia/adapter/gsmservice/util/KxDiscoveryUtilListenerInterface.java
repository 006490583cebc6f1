/*
 * Callbacks for the local GSM appearing, changing or disappearing, each receiving the IP address
 * reported.
 */
package com.briberia.adapter.gsmservice.util;

public interface KxDiscoveryUtilListenerInterface {
	public void localGsmAdded( net.jini.core.lookup.ServiceItem si, String ip );
	public void localGsmRemoved( net.jini.core.lookup.ServiceID si, String ip );
	public void localGsmChanged( net.jini.core.lookup.ServiceItem si, String ip );
}
