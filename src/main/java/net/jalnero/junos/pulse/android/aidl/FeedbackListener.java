/*
 * Callback contract for receiving a single log text string through Binder.
 */
package net.jalnero.junos.pulse.android.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface FeedbackListener extends IInterface {
	public void onFeedback(java.lang.String logData)
			throws RemoteException;
}
