// Stand-in for the AdventNet SNMP API (com.adventnet.snmp, commercial, not on Maven Central): the members that
// the mini SNMP agent calls, handing the SNMP work to SNMP4J (org.snmp4j:snmp4j).
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

/**
 * A typed SNMP value.
 */
public class SnmpVar {
	/** ASN.1 tags of the types that createVariable makes. */
	private static final byte OCTET_STRING = 4;
	private static final byte OBJECT_IDENTIFIER = 6;
	private static final byte TIMETICKS = 67;

	private final Variable variable;

	private SnmpVar(Variable variable) {
		this.variable = variable;
	}

	/**
	 * Makes the value of type (an ASN.1 tag: 4 OCTET STRING, 6 OBJECT IDENTIFIER, 67 TimeTicks)
	 * from its text. Throws when the text is null or does not suit the type, or the type is another.
	 */
	public static SnmpVar createVariable(String value, byte type) throws SnmpException {
		if (value == null) {
			throw new SnmpException("no value for type " + type);
		}
		try {
			switch (type) {
			case OCTET_STRING:
				return new SnmpVar(new OctetString(value));
			case OBJECT_IDENTIFIER:
				if (!value.matches("\\.?\\d+(\\.\\d+)*")) {
					throw new SnmpException("not an object identifier: " + value);
				}
				return new SnmpVar(new OID(value.startsWith(".") ? value.substring(1) : value));
			case TIMETICKS:
				return new SnmpVar(new TimeTicks(Long.parseLong(value)));
			default:
				throw new SnmpException("unsupported type " + type);
			}
		} catch (NumberFormatException e) {
			throw new SnmpException("not a number: " + value, e);
		}
	}

	Variable toVariable() {
		return variable;
	}

	public String toString() {
		return variable.toString();
	}
}
