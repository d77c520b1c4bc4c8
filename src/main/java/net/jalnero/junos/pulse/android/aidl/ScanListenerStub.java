/*
 * Receives ScanListener callbacks arriving over binder and calls the subclass's implementation of
 * each one. asInterface returns a listener in the same process directly and wraps a remote binder
 * in ScanListenerProxy, so callers use one type either way.
 */
package net.jalnero.junos.pulse.android.aidl;

import android.os.Binder;
import android.os.RemoteException;

public abstract class ScanListenerStub extends android.os.Binder implements
		net.jalnero.junos.pulse.android.aidl.ScanListener {
	private static final String DESCRIPTOR = "net.jalnero.junos.pulse.android.aidl.IScanListener";

	public ScanListenerStub() {
		// Attaching under DESCRIPTOR lets asInterface find this object through queryLocalInterface
		// when caller and listener share a process.
		this.attachInterface(this, DESCRIPTOR);
	}

	public static net.jalnero.junos.pulse.android.aidl.ScanListener asInterface(
			android.os.IBinder obj) {
		if ((obj == null)) {
			return null;
		}

		android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if ((iin != null) && (iin instanceof ScanListener)) {
			return (ScanListener) iin;
		}

		return new ScanListenerProxy(obj);
	}

	@Override
	public android.os.IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, android.os.Parcel data,
			android.os.Parcel reply, int flags) throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString(DESCRIPTOR);
			return true;

		case TRANSACTION_onLost: {
			data.enforceInterface(DESCRIPTOR);
			java.lang.String arg0 = data.readString();
			onLost(arg0);
			// No writeNoException or result follows, matching the proxy's one-way calls, which
			// read nothing back.
			return true;
		}
		case TRANSACTION_onFound: {
			data.enforceInterface(DESCRIPTOR);
			java.lang.String arg0 = data.readString();
			onFound(arg0);
			return true;
		}
		case TRANSACTION_onError: {
			data.enforceInterface(DESCRIPTOR);
			int arg0 = data.readInt();
			// The two ints are read in the order the proxy writes them: error first, then score.
			int arg1 = data.readInt();
			onError(arg0, arg1);
			return true;
		}
		case TRANSACTION_onProgress: {
			data.enforceInterface(DESCRIPTOR);
			int arg0 = data.readInt();
			int arg1 = data.readInt();
			onProgress(arg0, arg1);
			return true;
		}
		}

		return super.onTransact(code, data, reply, flags);
	}

	/**
	 * These are the codes the proxy sends. With FIRST_CALL_TRANSACTION equal to 1, onFound is 1
	 * and onError is 4, and both sides must change together.
	 */
	static final int TRANSACTION_onFound = (Binder.FIRST_CALL_TRANSACTION + 0);
	static final int TRANSACTION_onLost = (Binder.FIRST_CALL_TRANSACTION + 1);
	static final int TRANSACTION_onProgress = (Binder.FIRST_CALL_TRANSACTION + 2);
	static final int TRANSACTION_onError = (Binder.FIRST_CALL_TRANSACTION + 3);
}
