/*
 * Client-side FeedbackListener that forwards each onFeedback call to a remote Binder object as a
 * one-way transaction carrying the interface token and the string.
 */
package net.jalnero.junos.pulse.android.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class FeedbackListenerProxy implements FeedbackListener {
	private IBinder remote;

	FeedbackListenerProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public final IBinder asBinder() {
		return remote;
	}

	private static String getInterfaceDescriptor() {
		return "net.jalnero.junos.pulse.android.aidl.IFeedbackListener";
	}

	@Override
	public final void onFeedback(java.lang.String logData) throws RemoteException {
		android.os.Parcel _data = android.os.Parcel.obtain();
		try {
			_data.writeInterfaceToken("net.jalnero.junos.pulse.android.aidl.IFeedbackListener");
			_data.writeString(logData);
			// FLAG_ONEWAY with a null reply makes the call return without waiting for the receiver
			// or getting any result back.
			remote.transact(FeedbackListenerStub.TRANSACTION_onFeedback, _data,
					null, android.os.IBinder.FLAG_ONEWAY);
		} finally {
			// Recycled in finally so the pooled Parcel is returned even when transact throws.
			_data.recycle();
		}
	}
}
