// Stand-in for the Jini 1.x starter API (com.sun.jini.start), which Maven Central does not serve in this form.
package com.sun.jini.start;

import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import net.jini.core.discovery.LookupLocator;

/**
 * Parses the starter's command line and prints its messages, which come from the bundle
 * com/sun/jini/start/resources/&lt;resourceName&gt;.properties.
 */
public class StartUtil {
	private ResourceBundle messages;

	public StartUtil(String resourceName) {
		try {
			messages = ResourceBundle.getBundle("com.sun.jini.start.resources." + resourceName);
		} catch (MissingResourceException e) {
			messages = null;
		}
	}

	/**
	 * Reads <code>logDir [groups [locators]]</code>, groups and locators comma separated
	 * ("public" is the public group). Returns null when the arguments do not parse.
	 */
	public ParsedArgs parseTransientArgs(String[] args) {
		if (args == null || args.length < 1 || args.length > 3 || args[0] == null) {
			return null;
		}
		String[] groups = {""};
		if (args.length > 1) {
			groups = args[1].split(",");
			for (int i = 0; i < groups.length; i++) {
				if (groups[i].equals("public")) {
					groups[i] = "";
				}
			}
		}
		LookupLocator[] locators = new LookupLocator[0];
		if (args.length > 2) {
			String[] urls = args[2].split(",");
			locators = new LookupLocator[urls.length];
			try {
				for (int i = 0; i < urls.length; i++) {
					locators[i] = new LookupLocator(urls[i].trim());
				}
			} catch (MalformedURLException e) {
				print("locator.bad", e.getMessage());
				return null;
			}
		}
		return new ParsedArgs(args[0], groups, locators);
	}

	public void printTransientUsage() {
		print("transient.usage", null);
	}

	/** Prints the message of key to System.err, with arg as its {0}. */
	public void print(String key, String arg) {
		String text = null;
		if (messages != null) {
			try {
				text = MessageFormat.format(messages.getString(key), arg);
			} catch (MissingResourceException e) {
				text = null;
			}
		}
		if (text == null) {
			text = key + (arg == null ? "" : ": " + arg);
		}
		System.err.println(text);
	}
}
