/*
 * Checked exception holding a message or a cause; private constructors mean only this class
 * creates instances.
 */
package net.jalnero.junos.pulse.android.error;

public final class ValidationException extends Exception {

	private static final long serialVersionUID = -8632943860282991135L; 
	private ValidationException(String message) {
		super(message);
	}
	private ValidationException(Throwable cause) {
		super(cause);
	}

}
