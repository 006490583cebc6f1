// Stand-in for the AdventNet SNMP API (com.adventnet.snmp, commercial, not on Maven Central): the members that
// the mini SNMP agent calls.
package com.adventnet.snmp.mibs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads MIB modules. The parsing is minimal: the module name (DEFINITIONS ::= BEGIN) and each
 * definition "name MACRO ... ::= { parent n }" or "{ parent name(n) ... n }"; numbers are resolved
 * from the standard roots (iso ... enterprises) and the module's own definitions. Imports are
 * not read.
 */
public class MibOperations {
	private static final Pattern MODULE = Pattern.compile("([A-Za-z][\\w-]*)\\s+DEFINITIONS\\s*::=\\s*BEGIN");
	private static final Pattern DEFINITION = Pattern.compile(
			"(?m)^\\s*([a-z][\\w-]*)\\s+(?:OBJECT\\s+IDENTIFIER|OBJECT-TYPE|MODULE-IDENTITY|OBJECT-IDENTITY|NOTIFICATION-TYPE|OBJECT-GROUP|NOTIFICATION-GROUP|MODULE-COMPLIANCE)\\b");
	private static final Pattern ASSIGNMENT = Pattern.compile("::=\\s*\\{([^}]*)\\}");
	private static final Pattern NAMED_NUMBER = Pattern.compile("[\\w-]+\\((\\d+)\\)");

	private static final Map<String, String> ROOTS = new HashMap<String, String>();
	static {
		ROOTS.put("iso", "1");
		ROOTS.put("org", "1.3");
		ROOTS.put("dod", "1.3.6");
		ROOTS.put("internet", "1.3.6.1");
		ROOTS.put("mgmt", "1.3.6.1.2");
		ROOTS.put("mib-2", "1.3.6.1.2.1");
		ROOTS.put("experimental", "1.3.6.1.3");
		ROOTS.put("private", "1.3.6.1.4");
		ROOTS.put("enterprises", "1.3.6.1.4.1");
		ROOTS.put("snmpV2", "1.3.6.1.6");
	}

	private final Map<String, MibModule> modules = new HashMap<String, MibModule>();

	public MibOperations() {
	}

	/**
	 * Loads the MIB modules of the files named (space separated), each a file path or, failing
	 * that, a class path resource.
	 */
	public void loadMibModules(String fileNames) throws IOException {
		for (String fileName : fileNames.trim().split("\\s+")) {
			load(fileName, read(fileName));
		}
	}

	/** The loaded module of that name, or null. */
	public MibModule getMibModule(String name) {
		return modules.get(name);
	}

	private static String read(String fileName) throws IOException {
		File file = new File(fileName);
		if (file.isFile()) {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		}
		InputStream in = MibOperations.class.getClassLoader().getResourceAsStream(fileName);
		if (in == null) {
			throw new FileNotFoundException("MIB file not found: " + fileName);
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		} finally {
			in.close();
		}
	}

	private void load(String fileName, String text) throws IOException {
		text = text.replaceAll("--[^\\n]*", "");
		Matcher module = MODULE.matcher(text);
		if (!module.find()) {
			throw new IOException("no MIB module in " + fileName);
		}
		// name -> {parent, numbers after it}
		Map<String, String[]> assignments = new LinkedHashMap<String, String[]>();
		Matcher definition = DEFINITION.matcher(text);
		while (definition.find()) {
			Matcher assignment = ASSIGNMENT.matcher(text);
			if (!assignment.find(definition.end())) {
				break;
			}
			String[] parts = assignment.group(1).trim().split("\\s+");
			for (int i = 1; i < parts.length; i++) {
				Matcher named = NAMED_NUMBER.matcher(parts[i]);
				if (named.matches()) {
					parts[i] = named.group(1);
				}
			}
			assignments.put(definition.group(1), parts);
		}
		Map<String, MibNode> nodes = new HashMap<String, MibNode>();
		for (String name : assignments.keySet()) {
			nodes.put(name, new MibNode(name, "." + resolve(name, assignments, 0)));
		}
		modules.put(module.group(1), new MibModule(module.group(1), nodes));
	}

	private static String resolve(String name, Map<String, String[]> assignments, int depth) throws IOException {
		if (ROOTS.containsKey(name)) {
			return ROOTS.get(name);
		}
		String[] parts = assignments.get(name);
		if (parts == null || depth > 64) {
			throw new IOException("cannot resolve " + name);
		}
		StringBuilder oid = new StringBuilder(resolve(parts[0], assignments, depth + 1));
		for (int i = 1; i < parts.length; i++) {
			oid.append('.').append(parts[i]);
		}
		return oid.toString();
	}
}
