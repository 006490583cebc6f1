package com.briberia.icontrol.tools;

import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;

/**
 * Receives the services that an {@link MTLookupLocatorExt} finds, changes and loses, each with the
 * host of the lookup service that holds it.
 */
public interface MTNotifyInterfaceExt {
	void serviceAdded(ServiceItem si, String ip);

	void serviceChanged(ServiceItem si, String ip);

	void serviceRemoved(ServiceID sid, String ip);
}
