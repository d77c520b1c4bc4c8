package net.jalnero.junos.pulse.android.util.countdown;

/**
 * Interface for a CountdownTimer listener
 */
public interface CountdownListener {
	/**
	 * called when the text should be displayed
	 * 
	 * @param text
	 *            Text string
	 */
	void displayText(String text);

	/**
	 * called when the timer is finished
	 */
	void onFinished();
}
