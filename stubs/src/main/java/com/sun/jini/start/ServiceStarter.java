// Stand-in for the Jini 1.x starter API (com.sun.jini.start), which Maven Central does not serve in this form.
package com.sun.jini.start;

import java.rmi.RemoteException;

import net.jini.admin.Administrable;
import net.jini.admin.JoinAdmin;
import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.lookup.DiscoveryAdmin;

/**
 * Base of the service starters: sets the groups of a started lookup service, or the join groups
 * and locators of another started service, through its administration proxy.
 */
public class ServiceStarter {

	public ServiceStarter() {
	}

	/** Makes the lookup service a member of groups. */
	public static void setLookupMemberGroups(ServiceRegistrar registrar, String[] groups) throws RemoteException {
		DiscoveryAdmin admin = (DiscoveryAdmin) ((Administrable) registrar).getAdmin();
		admin.setMemberGroups(groups);
	}

	/** Makes the service join the lookup services of groups and of locators. */
	public static void setGroupsAndLocators(Object proxy, String[] groups, LookupLocator[] locators) throws RemoteException {
		JoinAdmin admin = (JoinAdmin) ((Administrable) proxy).getAdmin();
		admin.setLookupGroups(groups);
		admin.setLookupLocators(locators);
	}
}
