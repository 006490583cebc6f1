// Stand-in for the AdventNet SNMP API (com.adventnet.snmp, commercial, not on Maven Central): the members that
// the mini SNMP agent calls, handing the SNMP work to SNMP4J (org.snmp4j:snmp4j).
package com.adventnet.snmp.snmp2;

/**
 * Thrown when an SNMP variable cannot be made or a PDU cannot be sent.
 */
public class SnmpException extends Exception {
	private static final long serialVersionUID = 1L;

	public SnmpException(String message) {
		super(message);
	}

	public SnmpException(String message, Throwable cause) {
		super(message, cause);
	}
}
