/*
 * Callbacks a scanner reports over binder: an address lost or found, an error code with a score,
 * and a progress percentage with a score.
 */
package net.jalnero.junos.pulse.android.aidl;

import android.os.RemoteException;

public interface ScanListener extends android.os.IInterface
{

	public void onLost(java.lang.String ipAddress)
			throws RemoteException;

	public void onFound(java.lang.String ipAddress)
			throws RemoteException;

	public void onError(int error, int score)
			throws RemoteException;

	public void onProgress(int percent, int score)
			throws RemoteException;
}
