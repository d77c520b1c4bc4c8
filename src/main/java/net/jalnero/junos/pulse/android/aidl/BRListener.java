/*
 * Callback contract for progress and state-change updates, each delivered as a Bundle across
 * Binder.
 */
package net.jalnero.junos.pulse.android.aidl;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface BRListener extends IInterface {
    void onProgress(Bundle bundle) throws RemoteException;
    void onStateChanged(Bundle bundle) throws RemoteException;
}
