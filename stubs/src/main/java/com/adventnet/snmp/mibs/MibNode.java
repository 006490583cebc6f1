// Stand-in for the AdventNet SNMP API (com.adventnet.snmp, commercial, not on Maven Central): the members that
// the mini SNMP agent calls.
package com.adventnet.snmp.mibs;

/**
 * A named node of a MIB module.
 */
public class MibNode {
	private final String label;
	private final String numberedOID;

	MibNode(String label, String numberedOID) {
		this.label = label;
		this.numberedOID = numberedOID;
	}

	public String getLabel() {
		return label;
	}

	/** The node's object identifier, numbers only, with a leading dot (".1.3.6.1..."). */
	public String getNumberedOIDString() {
		return numberedOID;
	}
}
