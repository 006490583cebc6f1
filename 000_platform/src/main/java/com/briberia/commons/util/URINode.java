package com.briberia.commons.util;

import java.net.URI;

/**
 * The URI of a piece of data (a frame, slot, card, status...). Two nodes of the same URI are equal.
 */
public interface URINode {

	String getURIString();

	/**
	 * @throws IllegalArgumentException when the text is not a valid URI
	 */
	URI toURI();

	/**
	 * @param child a path segment (<code>input1</code>, <code>/input1</code>) or a fragment
	 *            (<code>#videoLoss</code>)
	 * @return the node of the child below this one
	 */
	URINode createChild(String child);
}
