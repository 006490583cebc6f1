package com.briberia.icontrol.snmpmanager;

/**
 * One SNMP variable binding in text form: its dotted OID (no leading dot), its type
 * ("integer", "octetstring" or "null") and its value.
 */
public class MTSnmpVarBind {
	private final String oid;
	private final String type;
	private final String value;

	public MTSnmpVarBind(String oid, String type, String value) {
		this.oid = oid;
		this.type = type;
		this.value = value;
	}

	public String getOid() {
		return oid;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return oid + " (" + type + ") = " + value;
	}
}
