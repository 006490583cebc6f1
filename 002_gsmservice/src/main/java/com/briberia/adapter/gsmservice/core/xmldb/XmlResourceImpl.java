/*
 * XMLResource over a single IcontrolXmlResourceBean, found through its collection's path and a
 * friendly name. The constructor loads the stored bean, or, when create is set and none exists,
 * builds a new one in memory with a fresh UUID. Content is kept as a string in a StringHolder: the
 * setters write that string, and the DOM and SAX getters parse it on each call. Changes stay in
 * memory until save runs, which updates the bean or creates it when the store does not have it
 * yet. remove deletes the bean only if its UUID is already stored.
 */
package com.briberia.adapter.gsmservice.core.xmldb;

import com.briberia.monako.dao.AlreadyExistException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.dao.ReadOnlyException;
import com.briberia.monako.dao.constraints.DataConstraintException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.StringHolder;
import com.briberia.monako.data.bean.icontrol.IcontrolXmlResourceBean;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.apache.xindice.core.FaultCodes;
import org.apache.xindice.xml.TextWriter;
import org.apache.xindice.xml.dom.DOMParser;
import org.apache.xindice.xml.sax.SetContentHandler;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/** an XMLDB XMLResource implementation */
public class XmlResourceImpl implements XMLResource {

    /** logger */
    private static final Logger log = Logger.getLogger(XmlResourceImpl.class);

    /** static SAX factory */
    private static final SAXParserFactory saxFactory;
    static {
        // One namespace-aware factory is shared by all instances; getContentAsSAX builds a new
        // parser from it on each call.
        saxFactory = SAXParserFactory.newInstance();
        saxFactory.setNamespaceAware(true);
    }

    /**
     * The two feature URIs below are the only SAX features this class tracks; getContentAsSAX
     * applies them to the reader.
     */
    public static final String SAX_NAMESPACES_FEATURE = "http://xml.org/sax/features/namespaces";
    public static final String SAX_NAMESPACE_PREFIXES_FEATURE = "http://xml.org/sax/features/namespace-prefixes";

    /** this resource's collection */
    protected Collection collection;

    /** underlying bean */
    private IcontrolXmlResourceBean bean;

    /* SAX configuration options */
    private boolean hasSaxNamespaces = true;
    /**
     * The defaults match the SAX2 defaults: namespaces on and namespace-prefixes off.
     */
    private boolean hasSaxNamespacesPrefixes = false;

    /** creates a new instance of this class */
    public XmlResourceImpl(Collection collection, String id, boolean create) {

        this.collection = collection;
        // The collection must be a CollectionImpl; its canonical path is half of the lookup key.
        String path = ((CollectionImpl) collection).getCanonicalName();

        try {
            // A NotFoundException from either getUUID or retrieve leads to the branch below.
            String uuid = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN).getUUID(path,
                    id);

            bean = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN).retrieve(uuid);
        } catch (NotFoundException e) {
            if (!create) {
                // CollectionImpl.getResource catches this and returns null.
                throw new IllegalArgumentException("XML resource does not exist: " + id);
            } else {
                // create new resource in memory
                bean = new IcontrolXmlResourceBean();
                // The new bean lives only in memory until save, which falls back to create because
                // update finds nothing.
                bean.setUUID(DAOManager.getFactory().getBeanDAO(BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN)
                        .generateUUID());
                bean.setFriendlyName(id);
                bean.setPath(path);
            }
        }
    }

    /* make SAXParsering customizable */
    public void setSAXFeature(String feature, boolean value) {

        // Feature names other than the two known ones are ignored here, and getSAXFeature reports
        // false for them.
        if (SAX_NAMESPACES_FEATURE.equals(feature)) {
            hasSaxNamespaces = value;
        } else if (SAX_NAMESPACE_PREFIXES_FEATURE.equals(feature)) {
            hasSaxNamespacesPrefixes = value;
        }
    }

    /** get a SAX Feature */
    public boolean getSAXFeature(String feature) {
        if (SAX_NAMESPACES_FEATURE.equals(feature)) {
            return hasSaxNamespaces;
        } else if (SAX_NAMESPACE_PREFIXES_FEATURE.equals(feature)) {
            return hasSaxNamespacesPrefixes;
        }
        return false;
    }

    /** get resource id */
    public String getDocumentId() throws XMLDBException {
        // The friendly name, not the UUID, serves as the document id; getId returns the same
        // value.
        return bean.getFriendlyName();
    }

    /**
     * Set Content based on type of Object passed in. Currently only supports
     * Strings.
     */
    public void setContent(Object value) throws XMLDBException {
        // null is rejected, as is any type other than String; each call replaces the holder with a
        // new one.
        if (value == null) {
            throw new XMLDBException(301);
        }
        if (value instanceof String) {
            StringHolder holder = new StringHolder();
            holder.setString((String) value);
            bean.setXmlResourceContent(holder);
        } else {
            throw new XMLDBException(3);
        }
    }

    public void setContentAsDOM(Node content) throws XMLDBException {
        if (content != null) {
            // The node is serialized to text, so this string becomes the stored content.
            String value = TextWriter.toString(content);

            // Unlike setContent, this writes into the existing holder, creating one when the bean
            // carries no content yet.
            if (bean.getXmlResourceContent() == null) {
                bean.setXmlResourceContent(new StringHolder());
            }
            bean.getXmlResourceContent().setString(value);
        } else {
            throw new XMLDBException(301);
        }
    }

    public ContentHandler setContentAsSAX() throws XMLDBException {
        // Returns a handler bound to this resource, which receives the SAX events.
        return new SetContentHandler(this);
    }

    public Collection getParentCollection() throws XMLDBException {

        return collection;
    }

    public String getResourceType() throws XMLDBException {

        return XMLResource.RESOURCE_TYPE;
    }

    public String getId() throws XMLDBException {

        return bean.getFriendlyName();
    }

    public Object getContent() throws XMLDBException {

        // a resource just created has no content yet
        return bean.getXmlResourceContent() == null ? null : bean.getXmlResourceContent().getString();
    }

    public Node getContentAsDOM() throws XMLDBException {

        try {
            // When the bean has no content, the NullPointerException becomes an XMLDBException,
            // whereas getContent returns null in that case.
            return DOMParser.toDocument(bean.getXmlResourceContent().getString());
        } catch (Exception e) {
            throw FaultCodes.createXMLDBException(e);
        }
    }

    public void getContentAsSAX(ContentHandler handler) throws XMLDBException {
        try {
            // As in getContentAsDOM, missing content fails with an XMLDBException.
            String value = bean.getXmlResourceContent().getString();

            // A fresh parser on each call, so the flags set below apply only to this parse.
            SAXParser sp = saxFactory.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setFeature(SAX_NAMESPACES_FEATURE, hasSaxNamespaces);
            xr.setFeature(SAX_NAMESPACE_PREFIXES_FEATURE, hasSaxNamespacesPrefixes);
            // do not resolve external entities from stored content
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xr.setContentHandler(handler);
            // Parse errors go to the handler only if it also implements ErrorHandler; otherwise
            // the reader's default handling applies.
            if (handler instanceof ErrorHandler) {
                xr.setErrorHandler((ErrorHandler) handler);
            }

            xr.parse(new InputSource(new StringReader(value)));
        } catch (Exception e) {
            throw FaultCodes.createXMLDBException(e);
        }
    }

    /** save the resource; a failure of the store is thrown */
    public void save() throws XMLDBException {

        try {
            BeanDAO<IcontrolXmlResourceBean> dao = DAOManager.getFactory().getBeanDAO(
                    BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN);
            try {
                // Update is tried first; a NotFoundException means the bean was never stored, so
                // it is created instead.
                dao.update(this.bean);
            } catch (NotFoundException e) {
                try {
                    dao.create(this.bean);
                } catch (AlreadyExistException e1) {
                    log.error("Cannot create bean : " + this.bean.getPath() + this.bean.getFriendlyName()
                            + " since it already exists.", e1);
                    // The failed create is logged and turned into an XMLDBException.
                    throw FaultCodes.createXMLDBException(e1);
                }
            } catch (ReadOnlyException e) {
                // In a read-only store, nothing is written.
                log.error("UNABLE_TO_WRITE_READONLY", e);
                throw FaultCodes.createXMLDBException(e);
            }
        } catch (DAOManagerException e1) {
            // Any other DAO failure is logged and turned into an XMLDBException, so save fails
            // whenever the store does.
            log.error("database exception", e1);
            throw FaultCodes.createXMLDBException(e1);
        } catch (DAOException e2) {
            log.error("database exception", e2);
            throw FaultCodes.createXMLDBException(e2);
        } catch (DataConstraintException e3) {
            log.error("database exception", e3);
            throw FaultCodes.createXMLDBException(e3);
        }
    }

    /** delete the resource; a failure of the store is thrown */
    public void remove() throws XMLDBException {

        try {
            // Delete is attempted only for a UUID that is already stored.
            if (DAOManager.getFactory().getBeanDAO(BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN)
                    .exists(this.bean.getUUID())) {
                DAOManager.getFactory().getBeanDAO(BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN)
                        .delete(this.bean.getUUID());
            }
        } catch (Exception e) {
            // Any failure, including the existence check, is logged and wrapped;
            // CollectionImpl.removeResource wraps it again.
            log.error("Could not remove : " + this.bean.getUUID(), e);
            throw FaultCodes.createXMLDBException(e);
        }
    }
}
