// Stand-in for the router input manager, a separate server: it keeps the destinations added to it and
// tells them when a run assigns or unassigns a router input.
package com.briberia.adapters.inputmanager;

import java.util.regex.Pattern;

/**
 * A router source URI: agent.9000://(local|a.b.c.d)/&lt;router&gt;/level&lt;n&gt;/source&lt;n&gt;/video...
 */
public class RouterSource {
	private static final Pattern ROUTER_URI = Pattern.compile(
			"agent\\.9000://(?:local|\\d+\\.\\d+\\.\\d+\\.\\d+)/(.*?)/level(\\d+)/source(\\d+)/video(.*)");

	/** Thrown for a URI that is not a router source. */
	public static class InvalidRouterURIException extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidRouterURIException(String message) {
			super(message);
		}
	}

	private final String uri;

	public RouterSource(String uri) throws InvalidRouterURIException {
		if (uri == null || !ROUTER_URI.matcher(uri).matches()) {
			throw new InvalidRouterURIException("not a router source URI: " + uri);
		}
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public String toString() {
		return uri;
	}
}
