/*
 * Checked exception holding a message or a cause; private constructors mean only this class
 * creates instances.
 */
package net.jalnero.junos.pulse.android.error;

public final class ProcessingException extends Exception {
	private static final long serialVersionUID = -8632943860282991135L; 
	private ProcessingException(String message) {
		super(message);
	}
	private ProcessingException(Throwable cause) {
		super(cause);
	}
}
