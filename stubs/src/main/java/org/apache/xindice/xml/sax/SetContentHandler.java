// Stand-in for Apache Xindice's SetContentHandler (Xindice is not on Maven Central).
package org.apache.xindice.xml.sax;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * Receives a document as SAX events, writes it as XML text and, at its end, sets that text as the
 * content of the resource.
 */
public class SetContentHandler implements ContentHandler {

	private final XMLResource resource;
	private final StringWriter text = new StringWriter();
	private final TransformerHandler writer;

	public SetContentHandler(XMLResource resource) throws XMLDBException {
		this.resource = resource;
		try {
			writer = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
		} catch (TransformerConfigurationException e) {
			throw new XMLDBException(org.xmldb.api.base.ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
		}
		writer.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		writer.setResult(new StreamResult(text));
	}

	public void setDocumentLocator(Locator locator) {
		writer.setDocumentLocator(locator);
	}

	public void startDocument() throws SAXException {
		writer.startDocument();
	}

	public void endDocument() throws SAXException {
		writer.endDocument();
		try {
			resource.setContent(text.toString());
		} catch (XMLDBException e) {
			throw new SAXException(e);
		}
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		writer.startPrefixMapping(prefix, uri);
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		writer.endPrefixMapping(prefix);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		writer.startElement(uri, localName, qName, atts);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		writer.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		writer.characters(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		writer.ignorableWhitespace(ch, start, length);
	}

	public void processingInstruction(String target, String data) throws SAXException {
		writer.processingInstruction(target, data);
	}

	public void skippedEntity(String name) throws SAXException {
		writer.skippedEntity(name);
	}
}
