/*
 * Delivers ScanListener callbacks to a listener in another process by writing each call's
 * arguments into a Parcel and transacting on the remote binder. Every call is one-way with no
 * reply Parcel, so it returns without waiting and gets nothing back. The codes come from
 * ScanListenerStub, and the order in which arguments are written here must equal the order in
 * which that stub reads them.
 */
package net.jalnero.junos.pulse.android.aidl;

import android.os.RemoteException;

final class ScanListenerProxy implements ScanListener {
	/**
	 * The listener's binder; every transaction goes to it, and asBinder returns it.
	 */
	private android.os.IBinder mRemote;

	ScanListenerProxy(android.os.IBinder remote) {
		mRemote = remote;
	}

	@Override
	public final android.os.IBinder asBinder() {
		return mRemote;
	}

	private static String getInterfaceDescriptor() {
		return "net.jalnero.junos.pulse.android.aidl.IScanListener";
	}

	@Override
	public final void onLost(java.lang.String arg0)
			throws RemoteException {
		android.os.Parcel data = android.os.Parcel.obtain();
		try {
			// The token must equal the stub's DESCRIPTOR, or its enforceInterface refuses the
			// call.
			data.writeInterfaceToken("net.jalnero.junos.pulse.android.aidl.IScanListener");
			data.writeString(arg0);
			// FLAG_ONEWAY with a null reply means the call is queued and returns at once, so an
			// exception thrown inside the listener never reaches this caller.
			mRemote.transact(ScanListenerStub.TRANSACTION_onLost, data, null,
					android.os.IBinder.FLAG_ONEWAY);
		} finally {
			// Recycling in finally returns the Parcel to the pool even when transact throws.
			data.recycle();
		}
	}

	@Override
	public final void onFound(java.lang.String arg0)
			throws RemoteException {
		android.os.Parcel data = android.os.Parcel.obtain();
		try {
			data.writeInterfaceToken("net.jalnero.junos.pulse.android.aidl.IScanListener");
			data.writeString(arg0);
			mRemote.transact(ScanListenerStub.TRANSACTION_onFound, data, null,
					android.os.IBinder.FLAG_ONEWAY);
		} finally {
			data.recycle();
		}
	}

	@Override
	public final void onError(int arg0, int arg1)
			throws RemoteException {
		android.os.Parcel data = android.os.Parcel.obtain();
		try {
			data.writeInterfaceToken("net.jalnero.junos.pulse.android.aidl.IScanListener");
			data.writeInt(arg0);
			data.writeInt(arg1);
			mRemote.transact(ScanListenerStub.TRANSACTION_onError, data, null,
					android.os.IBinder.FLAG_ONEWAY);
		} finally {
			data.recycle();
		}
	}

	@Override
	public final void onProgress(int arg0, int arg1)
			throws RemoteException {
		android.os.Parcel data = android.os.Parcel.obtain();
		try {
			data.writeInterfaceToken("net.jalnero.junos.pulse.android.aidl.IScanListener");
			data.writeInt(arg0);
			data.writeInt(arg1);
			mRemote.transact(ScanListenerStub.TRANSACTION_onProgress, data,
					null, android.os.IBinder.FLAG_ONEWAY);
		} finally {
			data.recycle();
		}
	}
}
