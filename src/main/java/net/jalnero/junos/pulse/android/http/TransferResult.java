/*
 * Holds the state of one transfer: a result code, a message, a size, a progress value and a done
 * flag. Instances are created only within this package or by subclasses through the protected
 * constructor. After that, code, message and progress can be changed freely, while done can only
 * be switched on through markDone.
 */
package net.jalnero.junos.pulse.android.http;

public final class TransferResult {

	// private variables
	private int code;
	private String message;
	/**
	 * Starts at 0, and setProgress accepts any int without checking its range.
	 */
	private int progress = 0;
	private boolean done;
	private int size;

	public final int getSize() {
		return this.size;
	}

	public final boolean isDone() {
		return this.done;
	}

	protected TransferResult(int code, int size, String message, boolean done) {

		this.code = code;
		this.size = size;
		this.message = message;
		this.done = done;
	}

	private void setSize(int size) {
		this.size = size;
	}

	public final int getCode() {
		return this.code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final String getMessage() {
		return this.message;
	}

	public final void setProgress(int progress) {
		this.progress = progress;
	}

	public final int getProgress() {
		return this.progress;
	}

	public final void markDone() {
		this.done = true;
	}
}
