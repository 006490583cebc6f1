// Stand-in for Apache Xindice's FaultCodes (Xindice is not on Maven Central).
package org.apache.xindice.core;

import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

/**
 * Turns exceptions into XML:DB exceptions.
 */
public class FaultCodes {

	private FaultCodes() {
	}

	/** An XMLDBException is returned as it is; any other becomes a vendor error carrying it. */
	public static XMLDBException createXMLDBException(Exception e) {
		if (e instanceof XMLDBException) {
			return (XMLDBException) e;
		}
		return new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
	}
}
