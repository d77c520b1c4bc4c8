/*
 * Client side of the binder interface. Each method obtains request and reply Parcels, writes the
 * interface token and sends the matching TelephonyStub transaction code to the remote binder. It
 * then rethrows any exception recorded in the reply and recycles both parcels in a finally block.
 */
package com.torteren.internal.telephony;

import android.os.IBinder;
import android.os.RemoteException;

final class TelephonyProxy implements TelephonyInterface {

    private IBinder remote;

    TelephonyProxy(IBinder binder) {
        remote = binder;
    }

    public IBinder asBinder() {
        return remote;
    }

    private static String getInterfaceDescriptor() {
        // This must equal TelephonyStub's descriptor, because the receiving side calls
        // enforceInterface on this token.
        return "com.android.internal.telephony.ITelephony";
    }

    public boolean endCall() throws RemoteException {
        boolean result = true;
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(getInterfaceDescriptor());
            remote.transact(TelephonyStub.TRANSACTION_endCall, data, reply, 0);
            // Any exception written by the remote side is rethrown here, before any result is
            // read.
            reply.readException();
            // The result is false only for a reply of 0; the stub writes 1 for true and 0 for
            // false.
            result = reply.readInt() == 0 ? false : result;
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    public void answerRingingCall() throws RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(getInterfaceDescriptor());
            remote.transact(TelephonyStub.TRANSACTION_answerRingingCall, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public void silenceRinger() throws RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(getInterfaceDescriptor());
            remote.transact(TelephonyStub.TRANSACTION_silenceRinger, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
