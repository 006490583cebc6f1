// Stand-in for the AdventNet SNMP API (com.adventnet.snmp, commercial, not on Maven Central): the members that
// the mini SNMP agent calls.
package com.adventnet.snmp.mibs;

import java.util.Map;

/**
 * A loaded MIB module: its nodes by name.
 */
public class MibModule {
	private final String name;
	private final Map<String, MibNode> nodes;

	MibModule(String name, Map<String, MibNode> nodes) {
		this.name = name;
		this.nodes = nodes;
	}

	public String getName() {
		return name;
	}

	/** The node of that name, or null when the module has none. */
	public MibNode getMibNode(String label) {
		return nodes.get(label);
	}
}
