// Stand-in for the router input manager, a separate server: the operations by which a run routes the
// router's inputs, registered with the platform MBean server by InputManagerService.
package com.briberia.adapters.inputmanager;

/**
 * Operations on the router inputs played by the input manager stand-in.
 */
public interface InputManagerMBean {
	String MBEAN_NAME = "com.briberia.adapters.inputmanager:name=InputManager";

	/**
	 * Routes an input to a router source; the destinations that asked for that source are told.
	 * @param requestedUri the router source, e.g. agent.9000://local/router1/level1/source3/video.
	 * @param resolvedUri the input's alarm, e.g. daq://local/master/slot1/card/input1#videoLoss.
	 */
	void assignInput(String requestedUri, String resolvedUri);

	/** Takes the input off a router source; the destinations that asked for that source are told. */
	void unassignInput(String requestedUri);
}
