// Stand-in for the router input manager, a separate server: it keeps the destinations added to it and
// tells them when a run assigns or unassigns a router input.
package com.briberia.adapters.inputmanager.remote;

import com.briberia.adapters.inputmanager.InputManagerMBean;
import com.briberia.adapters.inputmanager.KXDestination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client of the input manager. It keeps the destinations and the inputs assigned to router
 * sources: a destination added for a source that has an input is told at once. A run routes the
 * inputs through its MBean ({@link com.briberia.adapters.inputmanager.InputManagerService}).
 */
public class InputManagerClient implements InputManagerMBean {
	private static final InputManagerClient instance = new InputManagerClient();

	private final List<KXDestination> destinations = new CopyOnWriteArrayList<KXDestination>();
	/** requested router URI -> URI of the input assigned to it */
	private final Map<String, String> assignedInputs = new HashMap<String, String>();

	private InputManagerClient() {
	}

	public static InputManagerClient getInstance() {
		return instance;
	}

	public void addDestination(KXDestination destination) {
		destinations.add(destination);
		String requested = destination.getRequestedRouterUri();
		String resolved;
		synchronized (assignedInputs) {
			resolved = assignedInputs.get(requested);
		}
		if (resolved != null) {
			destination.onInputAssigned(requested, resolved);
		}
	}

	public void removeDestination(KXDestination destination) {
		destinations.remove(destination);
	}

	/** The destinations added and not removed. */
	public List<KXDestination> getDestinations() {
		return new ArrayList<KXDestination>(destinations);
	}

	/** Routes the input resolvedUri to the router source requestedUri and tells its destinations. */
	public void assignInput(String requestedUri, String resolvedUri) {
		synchronized (assignedInputs) {
			assignedInputs.put(requestedUri, resolvedUri);
		}
		for (KXDestination destination : destinations) {
			if (requestedUri.equals(destination.getRequestedRouterUri())) {
				destination.onInputAssigned(requestedUri, resolvedUri);
			}
		}
	}

	/** Takes the input off the router source requestedUri and tells its destinations. */
	public void unassignInput(String requestedUri) {
		synchronized (assignedInputs) {
			assignedInputs.remove(requestedUri);
		}
		for (KXDestination destination : destinations) {
			if (requestedUri.equals(destination.getRequestedRouterUri())) {
				destination.onInputUnassigned(requestedUri);
			}
		}
	}
}
