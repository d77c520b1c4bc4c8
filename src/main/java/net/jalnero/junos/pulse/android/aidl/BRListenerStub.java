/*
 * Receiving side of the BRListener Binder callback: a subclass implements onProgress and
 * onStateChanged, and onTransact unpacks each incoming call into one of them. asInterface turns
 * any IBinder into a BRListener, returning the local object directly when it lives in this process
 * and otherwise wrapping it in BRListenerProxy.
 */
package net.jalnero.junos.pulse.android.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BRListenerStub extends Binder implements BRListener {

	private static final String DESCRIPTOR = "net.jalnero.junos.pulse.android.aidl.IBRListener";
	/**
	 * These codes must match the ones the sending side uses; onProgress takes the first call code
	 * and onStateChanged the next, so swapping them would route each update to the wrong method.
	 */
	static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
	
	static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION;

	public BRListenerStub() {
		attachInterface(this, DESCRIPTOR);
	}

	public static BRListener asInterface(IBinder obj) {
		if (obj == null) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (iin != null && iin instanceof BRListener) {
			return (BRListener) iin;
		}
		return new BRListenerProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString(DESCRIPTOR);
			return true;
		case TRANSACTION_onStateChanged: {
			data.enforceInterface(DESCRIPTOR);
			Bundle _arg0 = null;
			// A leading int of 0 marks a null Bundle and the handler gets null; any other value
			// means a Bundle follows.
			if (0 != data.readInt()) {
				_arg0 = Bundle.CREATOR.createFromParcel(data);       
			} 
			this.onStateChanged(_arg0);
			return true;
		}
		case TRANSACTION_onProgress: {
			data.enforceInterface(DESCRIPTOR);
			Bundle _arg0 = null;
			if (0 != data.readInt()) {
				_arg0 = Bundle.CREATOR.createFromParcel(data);       
			} 
			this.onProgress(_arg0);
			return true;
		}
		}
		return super.onTransact(code, data, reply, flags);
	}
}
