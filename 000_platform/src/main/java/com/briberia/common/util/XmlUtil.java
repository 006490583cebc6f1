package com.briberia.common.util;

/**
 * XML text helpers.
 */
public final class XmlUtil {

	private XmlUtil() {
	}

	/**
	 * @return the text with the characters that cannot stand in a quoted attribute value replaced
	 *         by entities; null gives an empty text
	 */
	public static String encodeXMLAttribute(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder encoded = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				encoded.append("&amp;");
				break;
			case '<':
				encoded.append("&lt;");
				break;
			case '>':
				encoded.append("&gt;");
				break;
			case '"':
				encoded.append("&quot;");
				break;
			case '\'':
				encoded.append("&apos;");
				break;
			default:
				encoded.append(c);
			}
		}
		return encoded.toString();
	}
}
