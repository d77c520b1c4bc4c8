/*
 * Binder interface for three call-control operations; TelephonyStub serves it locally, and
 * TelephonyProxy forwards calls to a remote binder.
 */
package com.torteren.internal.telephony;

import android.os.IInterface;
import android.os.RemoteException;

public interface TelephonyInterface extends IInterface {

    boolean endCall() throws RemoteException;

    void answerRingingCall() throws RemoteException;

    void silenceRinger() throws RemoteException;
}
