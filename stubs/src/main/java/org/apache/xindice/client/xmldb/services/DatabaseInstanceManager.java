// Stand-in for Apache Xindice's DatabaseInstanceManager service interface (Xindice is not on Maven Central).
package org.apache.xindice.client.xmldb.services;

import org.xmldb.api.base.XMLDBException;

/**
 * Manages the database instance.
 */
public interface DatabaseInstanceManager {
	void shutdown() throws XMLDBException;
}
