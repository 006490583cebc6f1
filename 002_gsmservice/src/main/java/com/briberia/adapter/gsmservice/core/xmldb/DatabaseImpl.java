/*
 * XML:DB Database entry point that accepts every URI and returns a CollectionImpl per URI string.
 * The collection is cached on first request and reused by later calls.
 */
package com.briberia.adapter.gsmservice.core.xmldb;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xindice.client.xmldb.CommonConfigurable;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.XMLDBException;

public class DatabaseImpl extends CommonConfigurable implements Database {

    /** logger */
    private static final Logger log = Logger.getLogger(DatabaseImpl.class);

    /** cache of opened collections */
    Map<String, Collection> collections = new Hashtable<String, Collection>();

    public String getName() {
        return "iControl";
    }

    /**
     * Synchronized so that concurrent first requests for one URI do not build two collections.
     * Username and password are not used. The cache key is the raw uri, so two spellings that
     * convert to the same path still get separate instances.
     */
    public synchronized Collection getCollection(String uri, String username, String password) throws XMLDBException {

        Collection coll = collections.get(uri);

        if (coll == null) {
            try {
                coll = new CollectionImpl(uri);
                collections.put(uri, coll);
            } catch (IllegalArgumentException xcpt) {
                // Intentionnally empty
            }
        }
        return coll;
    }

    public boolean acceptsURI(String uri) throws XMLDBException {
        // Every URI is logged and accepted.
        log.info("acceptsURI - " + uri);
        return true;
    }

    @Override
    public String getConformanceLevel() throws XMLDBException {
        // The new Throwable puts the caller's stack trace in the log.
        log.info("getConformanceLevel", new Throwable());
        return null;
    }
}
