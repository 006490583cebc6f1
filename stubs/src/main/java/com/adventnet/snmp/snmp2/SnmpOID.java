// Stand-in for the AdventNet SNMP API (com.adventnet.snmp, commercial, not on Maven Central): the members that
// the mini SNMP agent calls, handing the SNMP work to SNMP4J (org.snmp4j:snmp4j).
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;

/**
 * An object identifier, written in dotted form with or without a leading dot.
 */
public class SnmpOID {
	private final OID oid;

	public SnmpOID(String oid) {
		this.oid = new OID(oid.startsWith(".") ? oid.substring(1) : oid);
	}

	OID toOID() {
		return oid;
	}

	public String toString() {
		return "." + oid;
	}
}
