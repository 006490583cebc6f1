// Stand-in for java.rmi.activation.ActivationException, removed from Java 17, which Apache River 2.2.3 still
// names; patched into java.rmi with --patch-module (see the README).
package java.rmi.activation;

/**
 * Thrown when an object cannot be activated.
 */
public class ActivationException extends Exception {
	private static final long serialVersionUID = -4320118837291406071L;

	public ActivationException() {
	}

	public ActivationException(String message) {
		super(message);
	}

	public ActivationException(String message, Throwable cause) {
		super(message, cause);
	}
}
