package com.briberia.icontrol.snmpagent;

import com.briberia.icontrol.snmpmanager.MTSnmpVarBind;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A read-only SNMP agent (v1 and v2c, any community) serving one subtree of variables on a UDP
 * port: get and getnext are answered, any other request gets genErr. The subtree starts at the
 * plug-in OID and ends with the end OID, whose value is the agent's name; the table rows are
 * written with changeTree and removed with removeFromTree.
 */
public class MTSnmpAgent implements CommandResponder {
	private static final Logger log = Logger.getLogger(MTSnmpAgent.class);

	private final int port;
	private final InetAddress bindAddress;
	/** The served variables, in OID order. */
	private final SortedMap<OID, Variable> tree = new TreeMap<OID, Variable>();
	private OID pluginOid;
	private Snmp snmp;

	/**
	 * @param port UDP port to answer on
	 * @param bindAddress local address to answer on; null for all of them
	 */
	public MTSnmpAgent(int port, InetAddress bindAddress) {
		this.port = port;
		this.bindAddress = bindAddress;
	}

	/**
	 * Starts answering. OIDs are dotted, without leading dot; a trailing dot is ignored.
	 */
	public void init(String pluginOid, String endOid, String agentName) throws IOException {
		this.pluginOid = toOID(pluginOid);
		synchronized (tree) {
			tree.put(toOID(endOid), new OctetString(agentName));
		}
		UdpAddress address = (bindAddress == null) ? new UdpAddress(port) : new UdpAddress(bindAddress, port);
		snmp = new Snmp(new DefaultUdpTransportMapping(address));
		snmp.addCommandResponder(this);
		snmp.listen();
		if (log.isInfoEnabled()) {
			log.info(agentName + " answers on " + address + " for " + this.pluginOid);
		}
	}

	/**
	 * Writes the bindings into the tree; one typed "null" removes its OID. Bindings outside the
	 * plug-in subtree are ignored.
	 */
	public void changeTree(List<MTSnmpVarBind> bindings) {
		synchronized (tree) {
			for (MTSnmpVarBind binding : bindings) {
				OID oid = toOID(binding.getOid());
				if (pluginOid != null && !oid.startsWith(pluginOid)) {
					log.warn("changeTree - " + binding + " is outside " + pluginOid);
				} else if ("null".equals(binding.getType())) {
					tree.remove(oid);
				} else {
					tree.put(oid, toVariable(binding));
				}
			}
		}
	}

	/** Removes the OIDs of the bindings from the tree, whatever their types. */
	public void removeFromTree(List<MTSnmpVarBind> bindings) {
		synchronized (tree) {
			for (MTSnmpVarBind binding : bindings) {
				tree.remove(toOID(binding.getOid()));
			}
		}
	}

	/** Stops answering. */
	public void stopAgent() {
		if (snmp != null) {
			try {
				snmp.close();
			} catch (IOException e) {
				log.warn("stopAgent", e);
			}
			snmp = null;
		}
	}

	public void processPdu(CommandResponderEvent event) {
		PDU request = event.getPDU();
		int model = event.getMessageProcessingModel();
		if (request == null || (model != MessageProcessingModel.MPv1 && model != MessageProcessingModel.MPv2c)) {
			return;
		}
		boolean v1 = (model == MessageProcessingModel.MPv1);
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		response.setErrorStatus(PDU.noError);
		response.setErrorIndex(0);
		if (request.getType() == PDU.GET || request.getType() == PDU.GETNEXT) {
			boolean next = (request.getType() == PDU.GETNEXT);
			synchronized (tree) {
				for (int i = 0; i < response.size(); i++) {
					VariableBinding vb = response.get(i);
					if (!answer(vb, next, v1)) {
						// v1 has no exception values: the whole request fails on this binding.
						response = (PDU) request.clone();
						response.setType(PDU.RESPONSE);
						response.setErrorStatus(PDU.noSuchName);
						response.setErrorIndex(i + 1);
						break;
					}
				}
			}
		} else {
			response.setErrorStatus(PDU.genErr);
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(model, event.getSecurityModel(), event.getSecurityName(),
					event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(), event.getStateReference(),
					new StatusInformation());
			event.setProcessed(true);
		} catch (MessageException e) {
			log.error("processPdu - cannot answer " + event.getPeerAddress(), e);
		}
	}

	/**
	 * Fills in one binding. Returns false when there is no answer and v1 is asked; v2c gets
	 * noSuchObject, noSuchInstance or endOfMibView instead.
	 */
	private boolean answer(VariableBinding vb, boolean next, boolean v1) {
		if (next) {
			SortedMap<OID, Variable> following = tree.tailMap(vb.getOid().successor());
			if (following.isEmpty()) {
				vb.setVariable(Null.endOfMibView);
				return !v1;
			}
			vb.setOid(following.firstKey());
			vb.setVariable(following.get(following.firstKey()));
			return true;
		}
		Variable value = tree.get(vb.getOid());
		if (value == null) {
			vb.setVariable(vb.getOid().startsWith(pluginOid) ? Null.noSuchInstance : Null.noSuchObject);
			return !v1;
		}
		vb.setVariable(value);
		return true;
	}

	private static OID toOID(String oid) {
		if (oid.startsWith(".")) {
			oid = oid.substring(1);
		}
		if (oid.endsWith(".")) {
			oid = oid.substring(0, oid.length() - 1);
		}
		return new OID(oid);
	}

	private static Variable toVariable(MTSnmpVarBind binding) {
		if (binding.getValue() == null) {
			return Null.instance;
		}
		if ("integer".equals(binding.getType())) {
			return new Integer32(Integer.parseInt(binding.getValue()));
		}
		if ("octetstring".equals(binding.getType())) {
			return new OctetString(binding.getValue());
		}
		throw new IllegalArgumentException("unknown type in " + binding);
	}
}
