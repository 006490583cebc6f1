// Stand-in for the AdventNet SNMP API (com.adventnet.snmp, commercial, not on Maven Central): the members that
// the mini SNMP agent calls, handing the SNMP work to SNMP4J (org.snmp4j:snmp4j).
package com.adventnet.snmp.snmp2;

/**
 * Where a PDU goes over UDP: host name or address and port.
 */
public class UDPProtocolOptions {
	private final String host;
	private final int port;

	public UDPProtocolOptions(String host, int port) {
		this.host = host;
		this.port = port;
	}

	String getRemoteHost() {
		return host;
	}

	int getRemotePort() {
		return port;
	}
}
