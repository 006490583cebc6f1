/*
 * Management service that a CollectionImpl registers under three service keys. It keeps a
 * reference to that collection and forwards the collection create and remove calls to it.
 * setCollection must run first: createCollection and removeCollection check for a null collection
 * and throw. The name and canonical-name getters wrap any failure, including a missing collection,
 * as XMLDBException. The indexer, XML-object and shutdown operations do nothing.
 */
package com.briberia.adapter.gsmservice.core.xmldb;

import org.apache.xindice.client.xmldb.CommonConfigurable;
import org.apache.xindice.client.xmldb.services.CollectionManager;
import org.apache.xindice.client.xmldb.services.DatabaseInstanceManager;
import org.apache.xindice.core.FaultCodes;
import org.w3c.dom.Document;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;

/**
 * service managing a collection, acting both as collection manager and as
 * database instance manager
 */
public class CollectionManagementServiceImpl extends CommonConfigurable
        implements CollectionManagementService, CollectionManager, DatabaseInstanceManager {

    /** managed collection */
    private Collection coll = null;

    /**
     * The version and name together form the key "CollectionManagementService1.0" used by
     * CollectionImpl.registerService and getService.
     */
    private static final String SERVICE_VERSION = "1.0";
    private static final String SERVICE_NAME = "CollectionManagementService";

    public String getCollectionName() throws XMLDBException {

        try {
            // If setCollection was never called, the NullPointerException becomes an
            // XMLDBException here.
            return coll.getName();
        } catch (Exception e) {
            throw FaultCodes.createXMLDBException(e);
        }
    }

    public String getCanonicalName() throws XMLDBException {

        try {
            // The cast requires a CollectionImpl; a failed cast is wrapped the same way.
            return ((CollectionImpl) coll).getCanonicalName();
        } catch (Exception e) {
            throw FaultCodes.createXMLDBException(e);
        }
    }

    public Collection createCollection(String name, Document config) throws XMLDBException {

        if (coll == null) {
            throw new XMLDBException(201, "Must set collection for this service");
        }

        // The configuration document is dropped; CollectionImpl.createCollection does not use one
        // either.
        return ((CollectionImpl) coll).createCollection(name, null);
    }

    public void dropCollection(String name) throws XMLDBException {
        // Dropping and removing a collection do the same thing.
        removeCollection(name);
    }

    public String[] listIndexers() throws XMLDBException {
        // No indexers are kept, so the list is empty.
        return new String[] {};
    }

    public void createIndexer(Document configuration) throws XMLDBException {
    }

    public void dropIndexer(String name) throws XMLDBException {
    }

    public String[] listXMLObjects() throws XMLDBException {
        return null;
    }

    public void createXMLObject(Document configuration) throws XMLDBException {
    }

    public void dropXMLObject(String name) throws XMLDBException {
    }

    public String getName() throws XMLDBException {
        return SERVICE_NAME;
    }

    public String getVersion() throws XMLDBException {
        return SERVICE_VERSION;
    }

    public void setCollection(Collection collection) throws XMLDBException {
        this.coll = collection;
    }

    public Collection createCollection(String childCollName) throws XMLDBException {
        // The single-argument form passes a null configuration.
        return createCollection(childCollName, null);
    }

    @Override
    public void removeCollection(String childCollName) throws XMLDBException {

        // Checked here so a missing collection gives a descriptive error instead of a
        // NullPointerException from the cast.
        if (coll == null) {
            throw new XMLDBException(201, "Must set collection for this service");
        }

        ((CollectionImpl) coll).removeCollection(childCollName);
    }

    public void shutdown() throws XMLDBException {
    }
}
