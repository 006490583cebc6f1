/*
 * XML:DB Collection whose storage is the DAO store of IcontrolXmlResourceBean. A collection is
 * only a path string; nothing is persisted for the collection itself. Child collections and
 * resource counts are derived by scanning every bean's meta-info and comparing its path with this
 * one, so a subcollection exists as long as some bean's path lies under it. Resources are
 * XmlResourceImpl objects that wrap beans found by collection path and friendly name;
 * storeResource and removeResource delegate to their save and remove. The constructor registers a
 * single CollectionManagementServiceImpl under three service keys.
 */
package com.briberia.adapter.gsmservice.core.xmldb;

import com.briberia.monako.dao.DAOEntityInfo;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BeanHelper;
import com.briberia.monako.data.bean.icontrol.IcontrolXmlResourceBean;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xindice.client.xmldb.CommonConfigurable;
import org.apache.xindice.core.FaultCodes;
import org.w3c.dom.Document;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;

/** an XMLDB Collection implementation */
public class CollectionImpl extends CommonConfigurable implements Collection {

    /** logger */
    private static final Logger log = Logger.getLogger(CollectionImpl.class);

    /**
     * Bean type passed to every DAO lookup in this class.
     */
    private static BeanClassEnum<IcontrolXmlResourceBean> beanType;
    static {
        beanType = BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN;
    }

    /** this collection's path */
    protected final String collPath;

    /** a collection's services */
    protected final Hashtable<String, Service> services = new Hashtable<String, Service>();

    /** creates a new instance of this class */
    public CollectionImpl(String collPath) throws XMLDBException {

        // The path is run through BeanHelper.convertPath twice and kept in that form; every path
        // comparison below uses this stored value.
        this.collPath = BeanHelper.convertPath(BeanHelper.convertPath(collPath));

        try {
            // The manager is bound to this collection before registration; registerService sets
            // the same collection again.
            CollectionManagementServiceImpl manager = new CollectionManagementServiceImpl();
            manager.setCollection(this);

            // Stored under name plus version with no separator, "CollectionManagementService1.0",
            // and the two puts below add "CollectionManager1.0" and "DatabaseInstanceManager1.0"
            // for the same object.
            registerService(manager);

            // the same manager also answers as CollectionManager and DatabaseInstanceManager
            services.put("CollectionManager" + manager.getVersion(), manager);
            services.put("DatabaseInstanceManager" + manager.getVersion(), manager);

        } catch (Exception e) {
            // Any failure while building or registering the manager reaches the caller as an
            // XMLDBException.
            throw FaultCodes.createXMLDBException(e);
        }
    }

    /** register a service to this collection */
    public void registerService(Service service) throws XMLDBException {

        service.setCollection(this);
        // A service with the same name and version as an earlier one replaces it in the table.
        services.put(service.getName() + service.getVersion(), service);
    }

    /** close collection, does nothing */
    public void close() throws XMLDBException {

    }

    /** create a new string id */
    public String createId() throws XMLDBException {
        // The UUID comes from the DAO and is not derived from this collection's path.
        String id = DAOManager.getFactory().getBeanDAO(beanType).generateUUID();
        return id;
    }

    /** create a new subcollection */
    public Collection createCollection(String name, Document configuration) throws XMLDBException {

        // Nothing is stored; the new instance just carries the longer path, for example "/db/a"
        // plus "b" gives "/db/a/b".
        String newCollPath = collPath + "/" + name;
        return new CollectionImpl(newCollPath);
    }

    /** create a local resource of the given type */
    public Resource createResource(String id, String type) throws XMLDBException {

        // Only the type "XMLResource" is accepted; any other type string fails.
        if (!"XMLResource".equals(type)) {
            throw new XMLDBException(223);
        }
        try {
            // With create set, an existing bean at this path and id is loaded; otherwise a new
            // bean is built in memory and written only by storeResource.
            return new XmlResourceImpl(this, id, true);
        } catch (Exception xcpt) {
            return null;
        }
    }

    /** this collection equals {@link #createCollection(String,Document)} */
    public Collection getChildCollection(String name) throws XMLDBException {
        // A new instance is returned every time, whether or not any bean lies under that path.
        return createCollection(name, null);
    }

    /** get the number of subcollections using {@link #listChildCollections} */
    public int getChildCollectionCount() throws XMLDBException {
        // Builds the full child list just to count it, which means a scan of all bean meta-info.
        return listChildCollections().length;
    }

    /**
     * Deletes the beans whose path equals the child's path exactly; listResources on the child
     * does not return beans in collections deeper below it.
     */
    public void removeCollection(String name) throws XMLDBException {
        Collection collection = getChildCollection(name);
        String[] ids = collection.listResources();
        List<IcontrolXmlResourceBean> xmlResources = new ArrayList<IcontrolXmlResourceBean>();

        try {
            // listResources gives the resources' names: their beans are found by path and name
            for (String id : ids) {
                IcontrolXmlResourceBean xmlResource = new IcontrolXmlResourceBean();
                // The cast holds because getChildCollection returns a CollectionImpl; each
                // friendly name is turned back into its UUID through the child's path.
                xmlResource.setUUID(DAOManager.getFactory().getBeanDAO(beanType).getUUID(((CollectionImpl) collection).getCanonicalName(), id));
                xmlResources.add(xmlResource);
            }

            // All collected beans are deleted in one DAO call; a child with no resources passes an
            // empty list.
            DAOManager.getFactory().getBeanDAO(beanType).delete(xmlResources, false);
        } catch (Exception e) {
            log.error("Could not removeCollection : " + name, e);
            throw FaultCodes.createXMLDBException(e);
        }

    }

    /** get the collection's name */
    public String getName() throws XMLDBException {

        // Takes the last segment, for example "/db/a/b" gives "b"; a path with no '/' makes
        // lastIndexOf return -1, so the whole path is returned.
        return collPath.substring(collPath.lastIndexOf('/') + 1);
    }

    /** get this collection's canonical name */
    public String getCanonicalName() {
        return collPath;
    }

    /** get this collection's parent collection, not implemented */
    public Collection getParentCollection() throws XMLDBException {

        log.warn("getParentCollection() not implemented");
        return null;
    }

    /** get a resource */
    public Resource getResource(String id) throws XMLDBException {

        try {
            // With create false, a missing resource makes the XmlResourceImpl constructor throw,
            // and this method returns null.
            return new XmlResourceImpl(this, id, false);
        } catch (Exception xcpt) {
            log.debug("Could not get resource with id : " + id + " in collection : " + this.collPath + " error="
                    + xcpt.getMessage());
            return null;
        }
    }

    /** get the number of resources in this collection */
    public int getResourceCount() throws XMLDBException {

        int count = 0;
        // Counts beans whose path matches exactly; beans in subcollections are not included.
        List<DAOEntityInfo> infos = DAOManager.getFactory().getBeanDAO(beanType).getAllXmlBeanMetaInfo();

        for (DAOEntityInfo info : infos) {
            if (info.getPath().compareTo(collPath) == 0) {
                count++;
            }
        }

        return count;
    }

    /** get a service given it's name and version */
    public Service getService(String name, String version) throws XMLDBException {

        // Unknown name and version pairs give null.
        Service result = services.get(name + version);
        return result;
    }

    /** get all services from this collection */
    public Service[] getServices() throws XMLDBException {

        // Hashtable enumeration order is unspecified, and the management service appears three
        // times because it is stored under three keys.
        Enumeration<Service> e = services.elements();
        Service[] result = new Service[services.size()];
        int i = 0;

        while (e.hasMoreElements()) {
            result[i] = e.nextElement();
            i++;
        }

        return result;
    }

    /** check if this collectin is open */
    public boolean isOpen() throws XMLDBException {
        return true;
    }

    /** list all subcollections */
    public String[] listChildCollections() throws XMLDBException {
        List<DAOEntityInfo> infos = DAOManager.getFactory().getBeanDAO(beanType).getAllXmlBeanMetaInfo();
        List<String> childCollectionsName = new ArrayList<String>();

        for (DAOEntityInfo info : infos) {
            String path = info.getPath();

            // The trailing "/" keeps "/db/ab" from matching "/db/a". For "/db/a" and "/db/a/b/c",
            // beginIndex is 6 and the next '/' is at 7, which gives "b"; for "/db/a/b", no '/'
            // follows, so the end is the length and the result is also "b".
            if (path.startsWith(this.collPath + "/")) {
                int beginIndex = this.collPath.length() + 1;
                int endIndex = path.indexOf("/", beginIndex) == -1 ? path.length() : path.indexOf("/", beginIndex);
                String childCollectionName = path.substring(beginIndex, endIndex);

                // Many beans share a child prefix, so names are de-duplicated here.
                if (!childCollectionsName.contains(childCollectionName)) {
                    childCollectionsName.add(childCollectionName);
                }
            }
        }

        return childCollectionsName.toArray(new String[0]);
    }

    /** list resources */
    public String[] listResources() throws XMLDBException {
        List<String> ids = new ArrayList<String>();

        try {
            List<DAOEntityInfo> metaInfos = DAOManager.getFactory().getBeanDAO(beanType).getAllXmlBeanMetaInfo();
            for (DAOEntityInfo metaInfo : metaInfos) {
                if (metaInfo.getPath().compareTo(collPath) == 0) {
                    // Friendly names, not UUIDs, are returned; these are the ids getResource and
                    // removeCollection expect.
                    ids.add(metaInfo.getFriendlyName());
                }
            }
        } catch (Exception e) {
            // The error is logged and the names gathered so far are returned, which may be an
            // empty array.
            log.error("Could not listResources for uri : " + this.collPath, e);
        }

        return ids.toArray(new String[0]);
    }

    /** remove the resource */
    public void removeResource(Resource res) throws XMLDBException {

        // The resource must be an XmlResourceImpl; any other implementation fails the cast, and
        // that failure is wrapped like a store error.
        try {
            ((XmlResourceImpl) res).remove();

        } catch (Exception xcpt) {
            throw new XMLDBException(222, xcpt);
        }
    }

    /** insert/update the resource */
    public void storeResource(Resource res) throws XMLDBException {

        // save updates the bean if it exists and creates it otherwise.
        try {
            ((XmlResourceImpl) res).save();

        } catch (Exception xcpt) {
            throw new XMLDBException(222, xcpt);
        }
    }

}
