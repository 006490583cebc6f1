// Stand-in for Apache Xindice's CollectionManager service interface (Xindice is not on Maven Central).
package org.apache.xindice.client.xmldb.services;

import org.w3c.dom.Document;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;

/**
 * Manages a collection: its name, child collections, indexers and XML objects.
 */
public interface CollectionManager {
	String getCollectionName() throws XMLDBException;

	String getCanonicalName() throws XMLDBException;

	Collection createCollection(String name, Document configuration) throws XMLDBException;

	void dropCollection(String name) throws XMLDBException;

	String[] listIndexers() throws XMLDBException;

	void createIndexer(Document configuration) throws XMLDBException;

	void dropIndexer(String name) throws XMLDBException;

	String[] listXMLObjects() throws XMLDBException;

	void createXMLObject(Document configuration) throws XMLDBException;

	void dropXMLObject(String name) throws XMLDBException;
}
