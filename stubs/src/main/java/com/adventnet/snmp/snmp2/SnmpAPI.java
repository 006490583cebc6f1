// Stand-in for the AdventNet SNMP API (com.adventnet.snmp, commercial, not on Maven Central): the members that
// the mini SNMP agent calls, handing the SNMP work to SNMP4J (org.snmp4j:snmp4j).
package com.adventnet.snmp.snmp2;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.mp.SnmpConstants;

/**
 * The SNMP stack that sessions are opened on; closing it closes the sessions still open.
 */
public class SnmpAPI {
	/** The SNMPv2c message version, as it stands in the message header. */
	public static final int SNMP_VERSION_2C = SnmpConstants.version2c;

	private final List<SnmpSession> sessions = new ArrayList<SnmpSession>();

	public SnmpAPI() {
	}

	synchronized void opened(SnmpSession session) {
		sessions.add(session);
	}

	synchronized void closed(SnmpSession session) {
		sessions.remove(session);
	}

	public void close() {
		List<SnmpSession> open;
		synchronized (this) {
			open = new ArrayList<SnmpSession>(sessions);
		}
		for (SnmpSession session : open) {
			session.close();
		}
	}
}
