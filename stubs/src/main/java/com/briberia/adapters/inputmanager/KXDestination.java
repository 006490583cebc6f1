// Stand-in for the router input manager, a separate server: it keeps the destinations added to it and
// tells them when a run assigns or unassigns a router input.
package com.briberia.adapters.inputmanager;

/**
 * A receiver of the input routed to a router source: told when an input is assigned to the source
 * it requested, unassigned, or when the input manager meets an error.
 */
public interface KXDestination {

	/** Errors the input manager reports to a destination. */
	enum ErrorStatus {
		INVALID_ROUTER_URI, ROUTER_UNAVAILABLE
	}

	/** The router source URI this destination asked for. */
	String getRequestedRouterUri();

	/** An input (its URI: resolvedURI) is now routed to the requested source. */
	void onInputAssigned(String requestedURI, String resolvedURI);

	/** No input is routed to the requested source any more. */
	void onInputUnassigned(String requestedURI);

	void onError(ErrorStatus error);

	/** Whether the destination is told only once the router confirmed the crosspoint. */
	boolean waitForRouterCrosspointConfirmation();
}
