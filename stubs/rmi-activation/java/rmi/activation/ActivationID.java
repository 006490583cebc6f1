// Stand-in for java.rmi.activation.ActivationID, removed from Java 17, which Apache River 2.2.3 still names
// (its JERI runtime loads the class); patched into java.rmi with --patch-module (see the README).
package java.rmi.activation;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Identifier of an activatable object. Java 17 has no activation system, so no object is ever
 * activated through it.
 */
public class ActivationID implements Serializable {
	private static final long serialVersionUID = -4608673054848209235L;

	public ActivationID() {
	}

	/**
	 * Would activate the object; there is no activation system to ask, so it always fails.
	 */
	public Remote activate(boolean force) throws ActivationException, UnknownObjectException, RemoteException {
		throw new ActivationException("no activation system on this Java");
	}
}
