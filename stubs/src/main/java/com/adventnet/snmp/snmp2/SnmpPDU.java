// Stand-in for the AdventNet SNMP API (com.adventnet.snmp, commercial, not on Maven Central): the members that
// the mini SNMP agent calls, handing the SNMP work to SNMP4J (org.snmp4j:snmp4j).
package com.adventnet.snmp.snmp2;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;

/**
 * An SNMP message: its command (PDU type), destination, variable bindings and, for v1 traps, the
 * trap header. It is sent as SNMPv1 unless another version is set.
 */
public class SnmpPDU {
	/** The SNMPv1 trap PDU type (0xA4). */
	private static final byte V1_TRAP = -92;

	private UDPProtocolOptions protocolOptions;
	private byte command;
	private final List<SnmpVarBind> bindings = new ArrayList<SnmpVarBind>();
	private SnmpOID enterprise;
	private InetAddress agentAddress;
	private int trapType;
	private int specificType;
	private long upTime;
	private int version = SnmpConstants.version1;

	public SnmpPDU() {
	}

	public void setProtocolOptions(UDPProtocolOptions options) {
		this.protocolOptions = options;
	}

	UDPProtocolOptions getProtocolOptions() {
		return protocolOptions;
	}

	public void setCommand(byte command) {
		this.command = command;
	}

	public void addVariableBinding(SnmpVarBind binding) {
		bindings.add(binding);
	}

	public void setEnterprise(SnmpOID enterprise) {
		this.enterprise = enterprise;
	}

	public void setAgentAddress(InetAddress agentAddress) {
		this.agentAddress = agentAddress;
	}

	public void setTrapType(int trapType) {
		this.trapType = trapType;
	}

	public void setSpecificType(int specificType) {
		this.specificType = specificType;
	}

	/** Time since the agent started, in hundredths of a second. */
	public void setUpTime(long upTime) {
		this.upTime = upTime;
	}

	/** The SNMP version to send this PDU with (an SnmpConstants version). */
	public void setVersion(int version) {
		this.version = version;
	}

	int getVersion() {
		return version;
	}

	/** This PDU in SNMP4J's form. */
	PDU toPDU() {
		PDU pdu;
		if (command == V1_TRAP) {
			PDUv1 trap = new PDUv1();
			if (enterprise != null) {
				trap.setEnterprise(enterprise.toOID());
			}
			if (agentAddress != null) {
				trap.setAgentAddress(new IpAddress(agentAddress));
			}
			trap.setGenericTrap(trapType);
			trap.setSpecificTrap(specificType);
			trap.setTimestamp(upTime);
			pdu = trap;
		} else {
			pdu = new PDU();
		}
		pdu.setType(command);
		for (SnmpVarBind binding : bindings) {
			pdu.add(binding.toVariableBinding());
		}
		return pdu;
	}
}
