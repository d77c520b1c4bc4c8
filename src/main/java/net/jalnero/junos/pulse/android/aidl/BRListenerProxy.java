package net.jalnero.junos.pulse.android.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side marshaller for a BRListener living in another process.
 */
final class BRListenerProxy implements BRListener {
	private IBinder remote;

	BRListenerProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public final IBinder asBinder() {
		return remote;
	}

	@Override
	public final void onProgress(Bundle bundle) throws RemoteException {
		send(BRListenerStub.TRANSACTION_onProgress, bundle);
	}

	@Override
	public final void onStateChanged(Bundle bundle) throws RemoteException {
		send(BRListenerStub.TRANSACTION_onStateChanged, bundle);
	}

	/**
	 * Writes the 0 marker for a null Bundle, else 1 and the Bundle, as the stub reads them.
	 */
	private void send(int code, Bundle bundle) throws RemoteException {
		Parcel data = Parcel.obtain();
		try {
			data.writeInterfaceToken("net.jalnero.junos.pulse.android.aidl.IBRListener");
			if (bundle != null) {
				data.writeInt(1);
				bundle.writeToParcel(data, 0);
			} else {
				data.writeInt(0);
			}
			remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
		} finally {
			data.recycle();
		}
	}
}
