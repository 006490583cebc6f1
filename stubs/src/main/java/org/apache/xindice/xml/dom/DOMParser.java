// Stand-in for Apache Xindice's DOMParser (Xindice is not on Maven Central).
package org.apache.xindice.xml.dom;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML text into DOM documents.
 */
public class DOMParser {

	private DOMParser() {
	}

	/** Parses the text, namespace aware, without loading external entities. */
	public static Document toDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// errors are thrown to the caller, not printed
		builder.setErrorHandler(new DefaultHandler() {
			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}

			public void error(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		return builder.parse(new InputSource(new StringReader(xml)));
	}
}
