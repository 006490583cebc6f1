// Stand-in for Apache Xindice's CommonConfigurable (Xindice is not on Maven Central).
package org.apache.xindice.client.xmldb;

import java.util.Hashtable;

import org.xmldb.api.base.Configurable;
import org.xmldb.api.base.XMLDBException;

/**
 * Base of the XML:DB objects: keeps their named properties.
 */
public abstract class CommonConfigurable implements Configurable {

	private final Hashtable<String, String> properties = new Hashtable<String, String>();

	public CommonConfigurable() {
	}

	/** The value of the property, or null when it is not set. */
	public String getProperty(String name) throws XMLDBException {
		return properties.get(name);
	}

	/** Sets the property; a null value removes it. */
	public void setProperty(String name, String value) throws XMLDBException {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}
}
