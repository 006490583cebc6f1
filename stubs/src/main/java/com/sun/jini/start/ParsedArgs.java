// Stand-in for the Jini 1.x starter API (com.sun.jini.start), which Maven Central does not serve in this form.
package com.sun.jini.start;

import net.jini.core.discovery.LookupLocator;

/**
 * The arguments of a transient service start, as StartUtil.parseTransientArgs reads them:
 * the log directory, then optionally the groups and the locators.
 */
public class ParsedArgs {
	private final String logDir;
	private final String[] groups;
	private final LookupLocator[] locators;

	public ParsedArgs(String logDir, String[] groups, LookupLocator[] locators) {
		this.logDir = logDir;
		this.groups = groups;
		this.locators = locators;
	}

	public String getLogDir() {
		return logDir;
	}

	/** Groups of the service; {""} (the public group) unless given. */
	public String[] getGroups() {
		return groups;
	}

	/** Locators the service joins; empty unless given. */
	public LookupLocator[] getLocators() {
		return locators;
	}
}
