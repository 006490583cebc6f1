// Stand-in for the AdventNet SNMP API (com.adventnet.snmp, commercial, not on Maven Central): the members that
// the mini SNMP agent calls, handing the SNMP work to SNMP4J (org.snmp4j:snmp4j).
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.VariableBinding;

/**
 * An object identifier with its value.
 */
public class SnmpVarBind {
	private final SnmpOID oid;
	private final SnmpVar var;

	public SnmpVarBind(SnmpOID oid, SnmpVar var) {
		this.oid = oid;
		this.var = var;
	}

	VariableBinding toVariableBinding() {
		return new VariableBinding(oid.toOID(), var.toVariable());
	}

	public String toString() {
		return oid + ": " + var;
	}
}
