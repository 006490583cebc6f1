package com.briberia.icontrol.gsm.server.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * The XML resources of one XML:DB collection of the alarm server. While no database serves the
 * collection's URI (none registered with the DatabaseManager), resources live in memory only.
 */
public class XMLStore {

	private static final Log log = LogFactory.getLog(XMLStore.class);

	private final String collectionURI;

	public XMLStore(String collectionURI) {
		this.collectionURI = collectionURI;
	}

	/** @return the stored resource of that id, a new one if none is stored */
	public synchronized XMLResource getResource(String id) {
		Collection collection = getCollection();
		if (collection != null) {
			try {
				XMLResource resource = (XMLResource) collection.getResource(id);
				if (resource == null) {
					resource = (XMLResource) collection.createResource(id, XMLResource.RESOURCE_TYPE);
				}
				if (resource != null) {
					return resource;
				}
			} catch (XMLDBException e) {
				log.error("getResource - " + collectionURI + "/" + id, e);
			}
		}
		return new MemoryXMLResource(id);
	}

	/** Writes the resource to the store. */
	public synchronized void store(XMLResource resource) throws XMLDBException {
		if (!(resource instanceof MemoryXMLResource)) {
			Collection collection = getCollection();
			if (collection != null) {
				collection.storeResource(resource);
			}
		}
	}

	/** Deletes the resource from the store. */
	public synchronized void remove(XMLResource resource) throws XMLDBException {
		if (!(resource instanceof MemoryXMLResource)) {
			Collection collection = getCollection();
			if (collection != null) {
				collection.removeResource(resource);
			}
		}
	}

	private Collection getCollection() {
		try {
			return DatabaseManager.getCollection(collectionURI);
		} catch (XMLDBException e) {
			log.debug("getCollection - no store for " + collectionURI + ", keeping resources in memory");
			return null;
		}
	}
}
