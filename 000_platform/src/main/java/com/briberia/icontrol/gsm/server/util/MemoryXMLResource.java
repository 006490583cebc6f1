package com.briberia.icontrol.gsm.server.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * An XML resource kept in memory only: the alarm server uses it for transient plug-ins and when no
 * XML:DB store is registered.
 */
public class MemoryXMLResource implements XMLResource {

	private final String id;
	private String content;

	public MemoryXMLResource(String id) {
		this.id = id;
	}

	public Collection getParentCollection() {
		return null;
	}

	public String getId() {
		return id;
	}

	public String getResourceType() {
		return RESOURCE_TYPE;
	}

	public String getDocumentId() {
		return id;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object value) {
		content = value == null ? null : value.toString();
	}

	/** @return the content parsed into a document, or null without content */
	public Node getContentAsDOM() throws XMLDBException {
		if (content == null) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(content)));
		} catch (Exception e) {
			throw new XMLDBException(ErrorCodes.WRONG_CONTENT_TYPE, e);
		}
	}

	public void setContentAsDOM(Node node) throws XMLDBException {
		try {
			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
			content = writer.toString();
		} catch (Exception e) {
			throw new XMLDBException(ErrorCodes.WRONG_CONTENT_TYPE, e);
		}
	}

	public void getContentAsSAX(ContentHandler handler) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public ContentHandler setContentAsSAX() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public void setSAXFeature(String feature, boolean value) {
	}

	public boolean getSAXFeature(String feature) {
		return false;
	}
}
