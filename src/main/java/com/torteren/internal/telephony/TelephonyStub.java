/*
 * Server side of the binder interface: a Binder that registers itself under the descriptor. It
 * dispatches incoming transaction codes to the abstract call-control methods that a subclass
 * implements. For each known code it writes a no-exception marker, plus a 1 or 0 result for
 * endCall.
 */
package com.torteren.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public abstract class TelephonyStub extends Binder implements TelephonyInterface {

    private static final String DESCRIPTOR = "com.android.internal.telephony.ITelephony";
    /**
     * TelephonyProxy sends these same codes, so changing one means changing both sides together.
     */
    static final int TRANSACTION_endCall = 1;
    static final int TRANSACTION_answerRingingCall = 2;
    static final int TRANSACTION_silenceRinger = 3;

    public TelephonyStub() {
        // Attaching lets queryLocalInterface on this binder return this object within the same
        // process.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
        boolean result = true;
        switch (code) {
            // The interface query is answered with the descriptor string and needs no interface
            // check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                break;
            }
            case TRANSACTION_endCall: {
                data.enforceInterface(DESCRIPTOR);
                boolean ended = endCall();
                reply.writeNoException();
                reply.writeInt(ended ? 1 : 0);
                break;
            }
            case TRANSACTION_answerRingingCall: {
                data.enforceInterface(DESCRIPTOR);
                answerRingingCall();
                reply.writeNoException();
                break;
            }
            case TRANSACTION_silenceRinger: {
                data.enforceInterface(DESCRIPTOR);
                silenceRinger();
                reply.writeNoException();
                break;
            }
            default: {
                // Any unknown code falls back to Binder's default handling, and its return value
                // is passed through.
                result = super.onTransact(code, data, reply, flags);
                break;
            }
        }
        return result;
    }

    public IBinder asBinder() {
        return this;
    }

    /**
     * A null binder gives null, a binder in the same process gives its local object, and any other
     * binder is wrapped in a TelephonyProxy.
     */
    private static TelephonyInterface asInterface(android.os.IBinder binder) {
        TelephonyInterface telephony;
        if (binder == null) {
            telephony = null;
        } else {
            android.os.IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && (localInterface instanceof TelephonyInterface)) {
                telephony = (TelephonyInterface) localInterface;
            } else {
                telephony = new TelephonyProxy(binder);
            }
        }
        return telephony;
    }
}
