package com.briberia.commons.util;

import java.net.URI;

/**
 * A node of the tree of data URIs (<code>scheme://host/frame/slot/card#status</code>).
 */
public class URITreeNode implements URINode {

	private final String uri;

	protected URITreeNode(String uri) {
		if (uri == null) {
			throw new NullPointerException("uri");
		}
		this.uri = uri;
	}

	public static URINode create(String uri) {
		return new URITreeNode(uri);
	}

	public static URINode create(URI uri) {
		return new URITreeNode(uri.toString());
	}

	public String getURIString() {
		return uri;
	}

	public URI toURI() {
		return URI.create(uri);
	}

	public URINode createChild(String child) {
		if (child.startsWith("#") || child.startsWith("/")) {
			return new URITreeNode(uri + child);
		}
		return new URITreeNode(uri + "/" + child);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof URITreeNode && ((URITreeNode) other).uri.equals(uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return uri;
	}
}
