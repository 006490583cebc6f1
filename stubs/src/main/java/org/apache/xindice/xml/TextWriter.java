// Stand-in for Apache Xindice's TextWriter (Xindice is not on Maven Central).
package org.apache.xindice.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes DOM nodes as XML text.
 */
public class TextWriter {

	private TextWriter() {
	}

	/** The node as XML text, without an XML declaration. */
	public static String toString(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalArgumentException("cannot write node " + node.getNodeName(), e);
		}
	}
}
