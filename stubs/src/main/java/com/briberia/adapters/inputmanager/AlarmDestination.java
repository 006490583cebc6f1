// Stand-in for the router input manager, a separate server: it keeps the destinations added to it and
// tells them when a run assigns or unassigns a router input.
package com.briberia.adapters.inputmanager;

/**
 * A destination that relays the alarms of the input routed to its router source.
 */
public abstract class AlarmDestination implements KXDestination {
	private RouterSource requestedRouterSource;

	public AlarmDestination() {
	}

	/** Sets the router source this destination asks for. */
	public void setRequestedRouterUri(String uri) throws RouterSource.InvalidRouterURIException {
		requestedRouterSource = new RouterSource(uri);
	}

	public String getRequestedRouterUri() {
		return (requestedRouterSource == null) ? null : requestedRouterSource.getUri();
	}
}
