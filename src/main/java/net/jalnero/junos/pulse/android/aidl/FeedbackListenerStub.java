/*
 * Receiving side of the FeedbackListener Binder callback: a subclass implements onFeedback, and
 * onTransact reads the log string from each incoming call and hands it over. asInterface returns
 * the local object when the IBinder belongs to this process and otherwise wraps it in
 * FeedbackListenerProxy.
 */
package net.jalnero.junos.pulse.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class FeedbackListenerStub extends Binder implements
		FeedbackListener {
	private static final String DESCRIPTOR = "net.jalnero.junos.pulse.android.aidl.IFeedbackListener";
	static final int TRANSACTION_onFeedback = IBinder.FIRST_CALL_TRANSACTION;

	/**
	 * Construct the stub and attach it to the interface.
	 */
	public FeedbackListenerStub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Cast an IBinder object into a FeedbackListener interface, generating a
	 * proxy if needed.
	 */
	public static net.jalnero.junos.pulse.android.aidl.FeedbackListener asInterface(
			IBinder obj) {
		if ((obj == null)) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (((iin != null) && (iin instanceof net.jalnero.junos.pulse.android.aidl.FeedbackListener))) {
			return ((net.jalnero.junos.pulse.android.aidl.FeedbackListener) iin);
		}
		return new FeedbackListenerProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}

		case TRANSACTION_onFeedback: {
			// Rejects the call unless the sender wrote this same interface token first, as
			// FeedbackListenerProxy does.
			data.enforceInterface(DESCRIPTOR);
			java.lang.String _arg0;
			// The string can be null if the sender passed null; nothing is written to reply,
			// matching the proxy's one-way send.
			_arg0 = data.readString();
			this.onFeedback(_arg0);
			return true;
		}
		}
		return super.onTransact(code, data, reply, flags);
	}
}
