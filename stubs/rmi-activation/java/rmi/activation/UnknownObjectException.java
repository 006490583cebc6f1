// Stand-in for java.rmi.activation.UnknownObjectException, removed from Java 17, which Apache River 2.2.3 still
// names; patched into java.rmi with --patch-module (see the README).
package java.rmi.activation;

/**
 * Thrown when the object to activate is not known.
 */
public class UnknownObjectException extends ActivationException {
	private static final long serialVersionUID = 3425547551622251430L;

	public UnknownObjectException(String message) {
		super(message);
	}
}
