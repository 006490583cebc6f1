/*
 * Runs a small SNMP agent that publishes a per-trap alarm table and sends SNMP traps. The static
 * initializer reads the table column and trap OIDs from PLUGIN-MIB, keeping built-in defaults for
 * any it cannot resolve, and picks the address used in v1 traps. start creates the agent on the
 * port given in args[0] and records the start time behind sysUpTime; it also registers this object
 * as an MBean, and stop undoes both. updateAlarmEntry and removeAlarmEntry write or drop the table
 * row indexed by the trap number, and sendTrap builds and sends one v1 or v2c trap. Agent, port
 * and start time are static, so every instance shares them.
 */
package com.briberia.adapter.gsmplugin.snmp;

import com.adventnet.snmp.mibs.MibModule;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.icontrol.snmpagent.MTSnmpAgent;
import com.briberia.icontrol.snmpmanager.MTSnmpVarBind;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Logger;

public class MiniSnmpAgent implements Serviceable, MiniSnmpAgentMBean {
	private static final Logger log = Logger.getLogger(MiniSnmpAgent.class);
	
	public static final String MBEAN_NAME = MBeanUtils.getPackageName(MiniSnmpAgent.class) + ":name=MiniSnmpAgent";
	
	/**
	 * Only read when building v1 traps; it stays null when the configured host name cannot be
	 * resolved.
	 */
	private static InetAddress agentAddress;
	
	/**
	 * Constants for placing table on correct node on MIB structure
	*/
	
	private static final String PLUGIN_OID;
	private static final String PLUGIN_END_OID;
	/**
	 * Column prefixes end in "." so the trap number can be appended as the row index: trap 5 gives
	 * PLUGIN_INDEX_OID + "5".
	 */
	private static final String PLUGIN_INDEX_OID;
	private static final String PLUGIN_URI_OID;
	private static final String PLUGIN_NAME_OID;
	private static final String PLUGIN_STATUS_OID;
	
	/**
	 * TRAPS_OID has no trailing dot, while the two varbind OIDs end in the ".0" scalar instance.
	 */
	private static final String TRAPS_OID; 			// = ".1.3.6.1.4.1.3872.21.2";
	private static final String TRAP_DEV_OID; 		// = ".1.3.6.1.4.1.3872.21.2.2.0";
	private static final String TRAP_ALM_OID; 		// = ".1.3.6.1.4.1.3872.21.2.1.0";

	
	private static final String AGENT_STR = "Mini SNMP Agent";

	/**
	 * Null until start succeeds; the table methods skip the agent update while it is null.
	 */
	private static MTSnmpAgent mtAgent = null;
	private static int snmpPort = 161;
	private static int trapPort = 162;
	
	private static long initTime;

	static {
		String trapOID_= ".1.3.6.1.4.1.3872.21.2";
		String trapDevOID_ = trapOID_+".2.0";
		String trapAlmOID_ = trapOID_+".1.0";

		// The default prefix has no leading dot, so endoid_ defaults to
		// "1.3.6.1.4.1.3872.21.1024.0".
		String pluginoid_ ="1.3.6.1.4.1.3872.21.";
		String endoid_ = pluginoid_ +"1024.0";
		String indexoid_ = pluginoid_ +"1.1.1.1.";
		String urioid_ = pluginoid_ +"1.1.1.2.";
		String nameoid_ = pluginoid_ +"1.1.1.3.";
		String statusoid_ = pluginoid_ +"1.1.1.4.";
		
		// Any failure here, such as a missing MIB file or an unknown node name, ends the lookups.
		// Values already read from the MIB are kept and the rest stay at their defaults.
		try {
			MibOperations mibOps = new MibOperations();
			mibOps.loadMibModules("PLUGIN-MIB.mib");
			MibModule module = mibOps.getMibModule("PLUGIN-MIB");
			MibNode node = null;
			String oid = null;
			node = module.getMibNode("miniSnmpAgent");
			oid = node.getNumberedOIDString();
			if (oid != null) {
				// A leading dot is stripped so MIB-derived table prefixes match the dot-less form
				// of the defaults.
				if (oid.charAt(0) == '.') {
					pluginoid_ = oid.substring(1)+".";
				} else {
					pluginoid_ = oid+".";
				}
				// The end OID is rebuilt so it sits under whatever plugin prefix the MIB gives.
				endoid_ = pluginoid_ +"1024.0";
			}
			node = module.getMibNode("anIndex");
			oid = node.getNumberedOIDString();
			if (oid != null) {
				if (oid.charAt(0) == '.') {
					indexoid_ = oid.substring(1)+".";
				} else {
					indexoid_ = oid+".";
				}
			}
			node = module.getMibNode("uri");
			oid = node.getNumberedOIDString();
			if (oid != null) {
				if (oid.charAt(0) == '.') {
					urioid_ = oid.substring(1)+".";
				} else {
					urioid_ = oid+".";
				}
			}
			node = module.getMibNode("name");
			oid = node.getNumberedOIDString();
			if (oid != null) {
				if (oid.charAt(0) == '.') {
					nameoid_ = oid.substring(1)+".";
				} else {
					nameoid_ = oid+".";
				}
			}
			node = module.getMibNode("status");
			oid = node.getNumberedOIDString();
			if (oid != null) {
				if (oid.charAt(0) == '.') {
					statusoid_ = oid.substring(1)+".";
				} else {
					statusoid_ = oid+".";
				}
			}
			node = module.getMibNode("traps");
			oid = node.getNumberedOIDString();
			if (oid != null) {
				// Trap OIDs are taken exactly as the MIB returns them, without stripping a dot or
				// adding a trailing "." the way the table prefixes do.
				trapOID_ = oid;
			}
			node = module.getMibNode("trapAlarm");
			oid = node.getNumberedOIDString();
			if (oid != null) {
				trapAlmOID_ = oid+".0";
			}
			node = module.getMibNode("trapDevice");
			oid = node.getNumberedOIDString();
			if (oid != null) {
				trapDevOID_ = oid+".0";
			}
		} catch (Exception ex) {
			log.warn("MIB File Error: Using default OIDs\n"+
					"PLUGIN_OID= " + pluginoid_ + "\n" +
					"INDEX OID= " + indexoid_ + "\n" +
					"URI OID= " + urioid_ + "\n" +
					"NAME OID= " + nameoid_ + "\n" +
					"STATUS OID= " + statusoid_ + "\n" +
					"TRAPS_OID= " + trapOID_ + "\n" +
					"TRAP_DEV_OID= " + trapDevOID_ + "\n" +
					"TRAP_ALM_OID= " + trapAlmOID_, ex);
		}
		// Each static final is assigned exactly once, here after the try, so every path, including
		// the fallback one, leaves it set.
		PLUGIN_OID = pluginoid_;
		PLUGIN_END_OID = endoid_;
		PLUGIN_INDEX_OID = indexoid_;	
		PLUGIN_URI_OID = urioid_;	
		PLUGIN_NAME_OID = nameoid_;	
		PLUGIN_STATUS_OID = statusoid_;	

		TRAPS_OID = trapOID_;
		TRAP_DEV_OID = trapDevOID_;
		TRAP_ALM_OID = trapAlmOID_;
		if (log.isInfoEnabled()) {
			log.info(
					"\nPLUGIN_OID= " + PLUGIN_OID + "\n" +
					"INDEX OID= " + PLUGIN_INDEX_OID + "\n" +
					"URI OID= " + PLUGIN_URI_OID + "\n" +
					"NAME OID= " + PLUGIN_NAME_OID + "\n" +
					"STATUS OID= " + PLUGIN_STATUS_OID + "\n" +
					"TRAPS_OID= " + TRAPS_OID + "\n" +
					"TRAP_DEV_OID= " + TRAP_DEV_OID + "\n" +
					"TRAP_ALM_OID= " + TRAP_ALM_OID);
		}

        /**
		 * Initialise agentAddress from com.briberia.executive.machine.inetaddress system property -
		 * used when formatting Traps
		*/
		String prop = System.getProperty("com.briberia.executive.machine.inetaddress");
		// An unresolvable configured host leaves agentAddress null; only an absent property falls
		// back to the local host.
		if (prop != null) {
			try {
				agentAddress = InetAddress.getByName(prop);
			} catch (UnknownHostException xcpt1) {
				log.error("can't make ip address " + prop, xcpt1);
			}
		} else {
			log.error("com.briberia.executive.machine.inetaddress is not defined!");
			try {
				agentAddress = InetAddress.getLocalHost();
			} catch (UnknownHostException xcpt1) {
				log.error("can't make ip address " + prop, xcpt1);
			}
		}
		
	}

	public MiniSnmpAgent() {
		super();
	}
	
	public String toString() {
		return (AGENT_STR + " listening to port " + snmpPort);
	}

	/**
	 * 	@see Serviceable
	*/
	public synchronized void start(String[] args) throws ServiceException {
	    // The system property is "true" while the agent is started and set to "false" again by
	    // stop.
	    System.setProperty("com.briberia.adapter.gsm.selected", "true");
	    try {
	        // A null args array, a missing first element or a non-numeric value all fall back to
	        // port 161.
	        snmpPort = Integer.parseInt(args[0]);
	    } catch (Exception ex) {
  		    snmpPort = 161;
	    }
	    
	    try {
	            mtAgent = new MTSnmpAgent(snmpPort,null);
		        // The agent is given the plugin root and end OIDs as the bounds of the subtree it
		        // serves.
		        mtAgent.init(PLUGIN_OID,PLUGIN_END_OID,AGENT_STR);

		        initTime = System.currentTimeMillis();
		        if (log.isInfoEnabled()) {
					log.info("Starting the " + AGENT_STR);
				}
		        try {
		        	// Registration failures are only logged; start still completes and the agent
		        	// keeps running.
		        	MBeanUtils.registerMBean(this,MBEAN_NAME,MiniSnmpAgentMBean.class);
		        } catch(MalformedObjectNameException e) {
		        	log.fatal(e);
		        } catch(NotCompliantMBeanException e) {
		        	log.fatal(e);
		        } catch(InstanceAlreadyExistsException e) {
		        	log.fatal(e);
		        } catch(MBeanRegistrationException e) {
		        	log.fatal(e);
		        }
	    }
	    catch (Exception ex) {
	    	// Any failure creating or initializing the agent is rethrown as ServiceException.
	    	// mtAgent may already hold the half-initialized agent at this point.
	    	log.error("<start> - Unable to create SNMP Agent (Outback)",ex);
	        throw new ServiceException(ex);
	    }
	}
	
	/**
	 * 	@see Serviceable
	*/
	public void reload(String[] args) throws ServiceException {
	}

	/**
	 * 	@see Serviceable
	*/
	public synchronized void stop() {
	    System.setProperty("com.briberia.adapter.gsm.selected", "false");
		try {
        	MBeanUtils.unregisterMBean(MBEAN_NAME);
        } catch(MalformedObjectNameException e) {
        	log.fatal(e);
        } catch(InstanceNotFoundException e) {
        	log.fatal(e);
        } catch(MBeanRegistrationException e) {
        	log.fatal(e);
        }
        
		if(log.isInfoEnabled()) {
			log.info("Stopping the " + AGENT_STR);
		}
		// mtAgent is not cleared, so later table calls still reach the stopped agent.
		if(mtAgent!=null) mtAgent.stopAgent();
	}
	
	/**
	 * Sends both SNMP version single variable traps.
	 * 
	 * @param host trap destination host name or IP address
	 * @param version "v2c" or v1
	 * @param trapNumber identifies specifc trap defined in MIB 
	 * @param uri device URI (source address of trap)
	 * @param alarm reason for trap
	 * @return boolean, true if trap sent successfully, false otherwise.
	 */
	public boolean sendTrap(String host, String version, Integer trapNumber, String uri, String alarm) {
		boolean result=true;
		try {
			SnmpPDU pdu = new SnmpPDU();
			SnmpAPI api = new SnmpAPI();
			// Traps always go to the fixed trapPort (162), whatever port the agent listens on.
			UDPProtocolOptions option = new UDPProtocolOptions(host,trapPort);
			pdu.setProtocolOptions(option);
			long sysUpTime = getAgentUpTime();
			// Any version string other than exactly "v2c", null included, produces a v1 trap.
			if("v2c".equals(version)) {
				// ************* SNMP V2, Trap =>  MTV2Trap *****************************
				pdu.setCommand((byte) -89); // SNMPv2 trap PDU
				pdu.setVersion(SnmpAPI.SNMP_VERSION_2C);
				//Add the system up time to the trap
				SnmpOID oid = new SnmpOID(".1.3.6.1.2.1.1.3.0");
				// A v2c notification carries sysUpTime.0 first and snmpTrapOID.0 second, so these
				// two bindings must be added before the payload varbinds.
				SnmpVar var = SnmpVar.createVariable(String.valueOf(sysUpTime),(byte) 67); // TimeTicks
				SnmpVarBind varbind = new SnmpVarBind(oid, var);
				pdu.addVariableBinding(varbind);
				// The trap OID follows the enterprise.0.specific form: with the default TRAPS_OID,
				// trap 3 becomes ".1.3.6.1.4.1.3872.21.2.0.3".
				var = SnmpVar.createVariable(TRAPS_OID+".0."+trapNumber,(byte) 6); // OBJECT IDENTIFIER
				oid = new SnmpOID(".1.3.6.1.6.3.1.1.4.1.0");
				varbind = new SnmpVarBind(oid, var);
				pdu.addVariableBinding(varbind);
			} else {
				// ************* SNMP V1, Trap =>  MTTrap *****************************
				pdu.setCommand((byte) -92); // SNMPv1 trap PDU
				pdu.setEnterprise(new SnmpOID(TRAPS_OID));
				pdu.setAgentAddress(agentAddress);
				// With generic type 6, receivers identify the trap by enterprise OID plus the
				// specific type, which is set to trapNumber.
				pdu.setTrapType(6); // enterprise specific
				pdu.setSpecificType(trapNumber);
				pdu.setUpTime(sysUpTime);
			}
			SnmpOID oid = new SnmpOID(TRAP_DEV_OID);
			SnmpVar var;
			try {
				URI tmpuri = new URI(uri);
				var = SnmpVar.createVariable(tmpuri.getScheme()+tmpuri.getPath(),(byte) 4); // OCTET STRING
			} catch(java.net.URISyntaxException uriex) {
				var = SnmpVar.createVariable(uri,(byte) 4);
			}
			SnmpVarBind varbind = new SnmpVarBind(oid, var);
			pdu.addVariableBinding(varbind);

			oid = new SnmpOID(TRAP_ALM_OID);
			var = SnmpVar.createVariable(alarm,(byte) 4);
			varbind = new SnmpVarBind(oid, var);
			pdu.addVariableBinding(varbind);
	
			// A session is opened and closed for each trap. Only SnmpException is turned into a
			// false result; other runtime exceptions reach the caller.
			SnmpSession session = new SnmpSession(api);
			session.open();
	        session.send(pdu);
	        session.close();
	        api.close();
	        result = true;
		} catch(SnmpException xcpt) {
        	log.error("dispatchAlarm",xcpt);
        	result=false;
        }
		return result;
	}

	/**
	 * Writes the four columns of the row whose index is trapNumber. For trap 7, every column OID
	 * ends in "7" and the index column holds 7. The URI is reduced the same way as in sendTrap.
	 */
	public void updateAlarmEntry(Integer trapNumber ,String uri, String name, Integer status) {
		ArrayList vbl = new ArrayList();
		String oid = PLUGIN_INDEX_OID + trapNumber;
		// table entry index
		vbl.add(new MTSnmpVarBind(oid, "integer", trapNumber.toString()));
		oid = PLUGIN_URI_OID + trapNumber;
		try {
			URI tmpuri = new URI(uri);
			vbl.add(new MTSnmpVarBind(oid, "octetstring", tmpuri.getScheme()+tmpuri.getPath()));
		} catch(URISyntaxException ex) {
			vbl.add(new MTSnmpVarBind(oid, "octetstring", uri));
		}
		oid = PLUGIN_NAME_OID +trapNumber ;
		vbl.add(new MTSnmpVarBind(oid, "octetstring", name));
		oid = PLUGIN_STATUS_OID+trapNumber;
		vbl.add(new MTSnmpVarBind(oid, "integer", status.toString()));
		// Before start, the row is built but never applied.
		if (mtAgent != null)
			mtAgent.changeTree(vbl);
	}
	/**
	 * Addresses the same row as updateAlarmEntry, with the three data columns typed "null", and
	 * hands it to the agent for removal.
	 */
	public void removeAlarmEntry(Integer trapNumber) {
		ArrayList vbl = new ArrayList();
		String oid = PLUGIN_INDEX_OID + trapNumber;
		// table entry index
		vbl.add(new MTSnmpVarBind(oid, "integer", trapNumber.toString()));
		oid = PLUGIN_URI_OID + trapNumber;
		vbl.add(new MTSnmpVarBind(oid, "null", null));
		oid = PLUGIN_NAME_OID +trapNumber;
		vbl.add(new MTSnmpVarBind(oid, "null", null));
		oid = PLUGIN_STATUS_OID+trapNumber;
		vbl.add(new MTSnmpVarBind(oid, "null", null));
		if (mtAgent != null)
			mtAgent.removeFromTree(vbl);
	}
	/**
	 * Converts milliseconds since start into SNMP TimeTicks (hundredths of a second): 12,345 ms
	 * gives 1234.
	 */
	private long getAgentUpTime() {
		return (System.currentTimeMillis() - initTime) / 10; // in 1/100th of a second units
	}
}
