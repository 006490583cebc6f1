package com.briberia.adapters.generic;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Turns the host "local" of alarm URIs into this frame's address and back, so that stored URIs do
 * not depend on the frame they run on.
 */
public class UriResolver {

	private static final String LOCAL = "local";

	/** @return the URI with the host "local" replaced by this frame's address */
	public URINode getResolvedURI(URI uri) throws URISyntaxException {
		String address = NativeInfo.getFrameIPAddress();
		return URITreeNode.create(LOCAL.equals(uri.getHost()) && address != null ? withHost(uri, address) : uri);
	}

	/** @return the URI with this frame's address as host replaced by "local" */
	public URINode getUnresolvedURI(URI uri) throws URISyntaxException {
		String address = NativeInfo.getFrameIPAddress();
		return URITreeNode.create(uri.getHost() != null && uri.getHost().equals(address) ? withHost(uri, LOCAL) : uri);
	}

	private static URI withHost(URI uri, String host) throws URISyntaxException {
		String text = uri.toString();
		int start = text.indexOf(uri.getRawAuthority()) + (uri.getRawUserInfo() == null ? 0 : uri.getRawUserInfo().length() + 1);
		return new URI(text.substring(0, start) + host + text.substring(start + uri.getHost().length()));
	}
}
