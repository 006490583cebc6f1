// Stand-in for the AdventNet SNMP API (com.adventnet.snmp, commercial, not on Maven Central): the members that
// the mini SNMP agent calls, handing the SNMP work to SNMP4J (org.snmp4j:snmp4j).
package com.adventnet.snmp.snmp2;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A UDP session that sends PDUs to the host and port of their protocol options, with the
 * community "public".
 */
public class SnmpSession {
	private static final String COMMUNITY = "public";

	private final SnmpAPI api;
	private Snmp snmp;

	public SnmpSession(SnmpAPI api) {
		this.api = api;
	}

	/** Opens a UDP socket on a free local port. */
	public void open() throws SnmpException {
		try {
			snmp = new Snmp(new DefaultUdpTransportMapping());
			snmp.listen();
		} catch (IOException e) {
			throw new SnmpException("cannot open the SNMP session", e);
		}
		api.opened(this);
	}

	/** Sends the PDU without waiting for an answer. */
	public void send(SnmpPDU pdu) throws SnmpException {
		if (snmp == null) {
			throw new SnmpException("the session is not open");
		}
		UDPProtocolOptions options = pdu.getProtocolOptions();
		if (options == null) {
			throw new SnmpException("no destination in the PDU");
		}
		try {
			CommunityTarget target = new CommunityTarget();
			target.setCommunity(new OctetString(COMMUNITY));
			target.setVersion(pdu.getVersion());
			target.setAddress(new UdpAddress(InetAddress.getByName(options.getRemoteHost()), options.getRemotePort()));
			snmp.send(pdu.toPDU(), target);
		} catch (IOException e) {
			throw new SnmpException("cannot send to " + options.getRemoteHost() + ":" + options.getRemotePort(), e);
		}
	}

	public void close() {
		if (snmp != null) {
			try {
				snmp.close();
			} catch (IOException e) {
				// the socket is gone either way
			}
			snmp = null;
			api.closed(this);
		}
	}
}
