/*
 * Receives binder transactions for the IJuniperService interface and calls the matching abstract
 * PulseService method, which a subclass implements. For each call it checks the interface token
 * and unpacks the arguments from the incoming Parcel. A caller in the same process gets the stub
 * itself through asInterface, and a caller holding a remote binder gets a JuniperServiceProxy that
 * makes the same calls over binder. Transaction codes are FIRST_CALL_TRANSACTION plus a fixed
 * offset and form the contract with the sending side, so each case's argument order and result
 * encoding must stay in step with that sender. Listener arguments arrive as binders and are turned
 * into listener objects by the asInterface helper of the matching stub.
 */
package net.jalnero.junos.pulse.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub that unpacks IJuniperService transactions and dispatches them to
 * a PulseService implementation.
 */
public abstract class JuniperServiceStub extends Binder implements
		PulseService {
	/**
	 * The interface token. In every call case, enforceInterface compares the token the caller
	 * wrote at the front of the Parcel with this string, and INTERFACE_TRANSACTION replies with
	 * it, so it must match the sending side exactly.
	 */
	private static final String DESCRIPTOR = "net.jalnero.junos.pulse.android.aidl.IJuniperService";

	/** Construct the stub and attach it to the interface. */
	public JuniperServiceStub() {
		// Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
		// return it directly to a caller in the same process, instead of building a proxy.
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Helper method for casting an IBinder to a PulseService.
	 * 
	 * @param obj
	 *            The IBinder object.
	 * @return The local PulseService, a proxy wrapping a remote binder, or
	 *         null if obj is null.
	 */
	public static PulseService asInterface(IBinder obj) {
		// A null binder yields a null service rather than a proxy around nothing.
		if (obj == null) {
			return null;
		}

		// queryLocalInterface returns an object only when the binder lives in this process and was
		// attached under the same descriptor, as the constructor does.
		IInterface local = obj.queryLocalInterface(DESCRIPTOR);
		// The instanceof test guards the cast; an object attached under this descriptor that is
		// not a PulseService falls through to the proxy.
		if ((local != null) && (local instanceof PulseService)) {
			return (PulseService) local;
		}

		// Otherwise the binder belongs to another process, so calls go through a proxy that writes
		// Parcels and transacts on it.
		return new JuniperServiceProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		// The stub is itself the Binder, so it hands out itself.
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		// Each call case keeps the same order. First, enforceInterface refuses a Parcel written
		// for another interface with a SecurityException before any argument is read. Then the
		// arguments are read in the order the sender wrote them, and the PulseService method is
		// called. Then writeNoException, and then any result. Returning true reports the code as
		// handled. The cases are not in numeric order; only the code value matters.
		switch (code) {
		// A system code that asks which interface this binder serves; it is answered with the
		// descriptor and needs no token check.
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_addScanListener: {
			data.enforceInterface(DESCRIPTOR);
			// ScanListenerStub.asInterface turns the binder into a listener: one from the same
			// process comes back as itself, a remote one as a ScanListenerProxy, and a null binder
			// as null, which is passed on to the implementation unchanged.
			ScanListener arg0 = ScanListenerStub.asInterface(data
					.readStrongBinder());
			connectWithProfile(arg0);
			// Void calls still write the no-exception marker, so the caller's readException can
			// tell a success from a thrown exception.
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_addScanListenerWithMask: {
			data.enforceInterface(DESCRIPTOR);
			ScanListener arg0 = ScanListenerStub.asInterface(data
					.readStrongBinder());
			// The mask int is read after the binder because the sender writes the listener first;
			// swapping the two reads would misparse both.
			int arg1 = data.readInt();
			connectWithProfileAndFlags(arg0, arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_addNamedScanListener: {
			data.enforceInterface(DESCRIPTOR);
			// Here the String comes before the binder, the reverse of the mask case, so a sender
			// must write the name first.
			String arg0 = data.readString();
			ScanListener arg1 = ScanListenerStub.asInterface(data
					.readStrongBinder());
			connectProfile(arg0, arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_removeScanListener: {
			data.enforceInterface(DESCRIPTOR);
			ScanListener arg0 = ScanListenerStub.asInterface(data
					.readStrongBinder());
			disconnectProfile(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_start: {
			data.enforceInterface(DESCRIPTOR);
			connect();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_stop: {
			data.enforceInterface(DESCRIPTOR);
			// Each code is bound to whatever method its case body calls, here start3(), so when
			// tracing a call, follow the body rather than the constant's name.
			start3();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_reset: {
			data.enforceInterface(DESCRIPTOR);
			logout();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_pause: {
			data.enforceInterface(DESCRIPTOR);
			pause();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setTimeout: {
			data.enforceInterface(DESCRIPTOR);
			// The int is passed on as read, with no range check at this layer.
			int arg0 = data.readInt();
			setTimeout(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setRetries: {
			data.enforceInterface(DESCRIPTOR);
			int arg0 = data.readInt();
			setPort(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getRetries: {
			data.enforceInterface(DESCRIPTOR);
			int result = getRetryCount();
			reply.writeNoException();
			// For calls that return a value, the result goes after the no-exception marker, and
			// the caller reads the two back in that order.
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_isSecure: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isSecure();
			reply.writeNoException();
			// Booleans travel as ints: true is written as 1 and false as 0.
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_setSecure: {
			data.enforceInterface(DESCRIPTOR);
			int arg0 = data.readInt();
			// Any nonzero int counts as true, so a sender writing 2 or -1 gets the same effect as
			// 1.
			boolean val = (arg0 != 0);
			setSecure(val);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isVerbose: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isAvailable();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_setVerbose: {
			data.enforceInterface(DESCRIPTOR);
			int arg0 = data.readInt();
			boolean val = (arg0 != 0);
			setNotifications(val);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isLogging: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isPaused();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_setLogging: {
			data.enforceInterface(DESCRIPTOR);
			int arg0 = data.readInt();
			boolean val = (arg0 != 0);
			setDebug(val);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isTracking: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isRoaming();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_setTracking: {
			data.enforceInterface(DESCRIPTOR);
			int arg0 = data.readInt();
			boolean val = (arg0 != 0);
			setRoaming(val);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getHostName: {
			data.enforceInterface(DESCRIPTOR);
			// A null String result is written as null by writeString, and readString on the other
			// side returns null again.
			String result = getHost();
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}
		case TRANSACTION_getRealm: {
			data.enforceInterface(DESCRIPTOR);
			String result = getRegion();
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}
		case TRANSACTION_getUserName: {
			data.enforceInterface(DESCRIPTOR);
			String result = getUserName();
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}
		case TRANSACTION_getPasswordHint: {
			data.enforceInterface(DESCRIPTOR);
			String result = getToken();
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}
		case TRANSACTION_getSessionId: {
			data.enforceInterface(DESCRIPTOR);
			String result = getProfileName();
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}
		case TRANSACTION_hasConnection: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = hasConnection();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_getStatus: {
			data.enforceInterface(DESCRIPTOR);
			String result = getStatus();
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}
		case TRANSACTION_getCode: {
			data.enforceInterface(DESCRIPTOR);
			int result = getMode();
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_getFlags: {
			data.enforceInterface(DESCRIPTOR);
			int result = getPort();
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_setFlag: {
			data.enforceInterface(DESCRIPTOR);
			int arg0 = data.readInt();
			boolean val = (arg0 != 0);
			setAutoConnect(val);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_registerCallback: {
			data.enforceInterface(DESCRIPTOR);
			// Feedback listeners are unpacked the same way, through
			// FeedbackListenerStub.asInterface, before being handed to the implementation.
			FeedbackListener arg0 = FeedbackListenerStub.asInterface(data
					.readStrongBinder());
			registerFeedbackListener(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_unregisterCallback: {
			data.enforceInterface(DESCRIPTOR);
			FeedbackListener arg0 = FeedbackListenerStub.asInterface(data
					.readStrongBinder());
			unregisterFeedbackListener(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_shutdown: {
			data.enforceInterface(DESCRIPTOR);
			restore();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_open: {
			data.enforceInterface(DESCRIPTOR);
			reconnect();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isOpen: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isLoggedIn();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_isClosed: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isActive();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_close: {
			data.enforceInterface(DESCRIPTOR);
			resume();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_clearCache: {
			data.enforceInterface(DESCRIPTOR);
			clearCache();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_flush: {
			data.enforceInterface(DESCRIPTOR);
			save();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_removeEventCallback: {
			data.enforceInterface(DESCRIPTOR);
			// BRListener binders are converted by BRListenerStub.asInterface before the call.
			BRListener arg0 = BRListenerStub.asInterface(data
					.readStrongBinder());
			removeBrListener(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setEventCallback: {
			data.enforceInterface(DESCRIPTOR);
			BRListener arg0 = BRListenerStub.asInterface(data
					.readStrongBinder());
			unregisterBrListener(arg0);
			reply.writeNoException();
			return true;

		}
		case TRANSACTION_addNamedCallback: {
			data.enforceInterface(DESCRIPTOR);
			String arg0 = data.readString();
			BRListener arg1 = BRListenerStub.asInterface(data
					.readStrongBinder());
			// The name String precedes the listener binder, the same layout as the named scan
			// listener case.
			registerBrListener(arg0, arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_removeObserver: {
			data.enforceInterface(DESCRIPTOR);
			FeedbackListener arg0 = FeedbackListenerStub.asInterface(data
					.readStrongBinder());
			unregisterRegistrationListener(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_addEventCallback: {
			data.enforceInterface(DESCRIPTOR);
			BRListener arg0 = BRListenerStub.asInterface(data
					.readStrongBinder());
			addBrListener(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isConnected: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isStarted();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_getClientName: {
			data.enforceInterface(DESCRIPTOR);
			String result = getLastError();
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}
		case TRANSACTION_addObserver: {
			data.enforceInterface(DESCRIPTOR);
			FeedbackListener arg0 = FeedbackListenerStub.asInterface(data
					.readStrongBinder());
			startSignatureUpdate(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getMessage: {
			data.enforceInterface(DESCRIPTOR);
			String result = getLog();
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}
		case TRANSACTION_sendCommand: {
			data.enforceInterface(DESCRIPTOR);
			FeedbackListener arg0 = FeedbackListenerStub.asInterface(data
					.readStrongBinder());
			// Three strings follow the listener binder in a fixed order, and they reach sendReport
			// in that same order, so the first string the sender writes becomes arg1.
			String arg1 = data.readString();
			String arg2 = data.readString();
			String arg3 = data.readString();
			sendReport(arg0, arg1, arg2, arg3);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_disconnect: {
			data.enforceInterface(DESCRIPTOR);
			disconnect();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_startSession: {
			data.enforceInterface(DESCRIPTOR);
			FeedbackListener arg0 = FeedbackListenerStub.asInterface(data
					.readStrongBinder());
			String arg1 = data.readString();
			String arg2 = data.readString();
			String arg3 = data.readString();
			submitFeedback(arg0, arg1, arg2, arg3);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getState: {
			data.enforceInterface(DESCRIPTOR);
			int result = getState();
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_connect: {
			data.enforceInterface(DESCRIPTOR);
			FeedbackListener arg0 = FeedbackListenerStub.asInterface(data
					.readStrongBinder());
			String arg1 = data.readString();
			String arg2 = data.readString();
			String arg3 = data.readString();
			// sendCommand and startSession share this argument layout, but this case alone returns
			// a value, a boolean written as 1 or 0 after the success marker.
			boolean result = sendFeedback(arg0, arg1, arg2, arg3);
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_isConnecting: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isConnecting();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_hasError: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isSessionActive();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_isBusy: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isBusy();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_setListener: {
			data.enforceInterface(DESCRIPTOR);
			FeedbackListener arg0 = FeedbackListenerStub.asInterface(data
					.readStrongBinder());
			requestPhoneValidation(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setMode: {
			data.enforceInterface(DESCRIPTOR);
			int arg0 = data.readInt();
			setMode(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getVersion: {
			data.enforceInterface(DESCRIPTOR);
			String result = getVersion();
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}
		case TRANSACTION_setHost: {
			data.enforceInterface(DESCRIPTOR);
			// A null String written by the sender arrives as null and is passed on as is.
			String arg0 = data.readString();
			setServer(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setRealm: {
			data.enforceInterface(DESCRIPTOR);
			String arg0 = data.readString();
			setRealm(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setUser: {
			data.enforceInterface(DESCRIPTOR);
			String arg0 = data.readString();
			setCertificate(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setPassword: {
			data.enforceInterface(DESCRIPTOR);
			String arg0 = data.readString();
			setProxy(arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isEnabled: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isEnabled();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_isRunning: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isRunning();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_isIdle: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isSuspended();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_getServerName: {
			data.enforceInterface(DESCRIPTOR);
			String result = getServerUrl();
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}
		case TRANSACTION_isReady: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = isReady();
			reply.writeNoException();
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_getScore: {
			data.enforceInterface(DESCRIPTOR);
			float result = getSignalStrength();
			reply.writeNoException();
			// This is the only float result; writeFloat stores it and the caller must read it back
			// with readFloat, not readInt.
			reply.writeFloat(result);
			return true;
		}
		}
		// Codes with no case here go to Binder.onTransact, which handles the platform's own codes
		// such as dump and returns false for any other, telling the caller the transaction was not
		// handled.
		return super.onTransact(code, data, reply, flags);
	}

	/**
	 * The offsets fix each code's value on the wire. FIRST_CALL_TRANSACTION is 1, so
	 * registerCallback is 1 and shutdown, at offset 67, is 68. Both ends must agree on these
	 * values, so inserting or renumbering an entry shifts the codes that clients built against the
	 * old numbers expect.
	 */
	static final int TRANSACTION_registerCallback = (Binder.FIRST_CALL_TRANSACTION + 0);
	static final int TRANSACTION_connect = (Binder.FIRST_CALL_TRANSACTION + 1);
	static final int TRANSACTION_startSession = (Binder.FIRST_CALL_TRANSACTION + 2);
	static final int TRANSACTION_unregisterCallback = (Binder.FIRST_CALL_TRANSACTION + 3);
	static final int TRANSACTION_sendCommand = (Binder.FIRST_CALL_TRANSACTION + 4);
	static final int TRANSACTION_addObserver = (Binder.FIRST_CALL_TRANSACTION + 5);
	static final int TRANSACTION_removeObserver = (Binder.FIRST_CALL_TRANSACTION + 6);
	static final int TRANSACTION_setListener = (Binder.FIRST_CALL_TRANSACTION + 7);
	static final int TRANSACTION_disconnect = (Binder.FIRST_CALL_TRANSACTION + 8);
	static final int TRANSACTION_isConnected = (Binder.FIRST_CALL_TRANSACTION + 9);
	static final int TRANSACTION_getState = (Binder.FIRST_CALL_TRANSACTION + 10);
	static final int TRANSACTION_setMode = (Binder.FIRST_CALL_TRANSACTION + 11);
	static final int TRANSACTION_getVersion = (Binder.FIRST_CALL_TRANSACTION + 12);
	static final int TRANSACTION_setHost = (Binder.FIRST_CALL_TRANSACTION + 13);
	static final int TRANSACTION_setRealm = (Binder.FIRST_CALL_TRANSACTION + 14);
	static final int TRANSACTION_setUser = (Binder.FIRST_CALL_TRANSACTION + 15);
	static final int TRANSACTION_setPassword = (Binder.FIRST_CALL_TRANSACTION + 16);
	static final int TRANSACTION_isEnabled = (Binder.FIRST_CALL_TRANSACTION + 17);
	static final int TRANSACTION_isRunning = (Binder.FIRST_CALL_TRANSACTION + 18);
	static final int TRANSACTION_addScanListenerWithMask = (Binder.FIRST_CALL_TRANSACTION + 19);
	static final int TRANSACTION_addScanListener = (Binder.FIRST_CALL_TRANSACTION + 20);
	static final int TRANSACTION_removeScanListener = (Binder.FIRST_CALL_TRANSACTION + 21);
	static final int TRANSACTION_addNamedScanListener = (Binder.FIRST_CALL_TRANSACTION + 22);
	static final int TRANSACTION_reset = (Binder.FIRST_CALL_TRANSACTION + 23);
	static final int TRANSACTION_start = (Binder.FIRST_CALL_TRANSACTION + 24);
	static final int TRANSACTION_stop = (Binder.FIRST_CALL_TRANSACTION + 25);
	static final int TRANSACTION_pause = (Binder.FIRST_CALL_TRANSACTION + 26);
	static final int TRANSACTION_setTimeout = (Binder.FIRST_CALL_TRANSACTION + 27);
	static final int TRANSACTION_setRetries = (Binder.FIRST_CALL_TRANSACTION + 28);
	static final int TRANSACTION_getRetries = (Binder.FIRST_CALL_TRANSACTION + 29);
	static final int TRANSACTION_isSecure = (Binder.FIRST_CALL_TRANSACTION + 30);
	static final int TRANSACTION_setSecure = (Binder.FIRST_CALL_TRANSACTION + 31);
	static final int TRANSACTION_isVerbose = (Binder.FIRST_CALL_TRANSACTION + 32);
	static final int TRANSACTION_setVerbose = (Binder.FIRST_CALL_TRANSACTION + 33);
	static final int TRANSACTION_isLogging = (Binder.FIRST_CALL_TRANSACTION + 34);
	static final int TRANSACTION_setLogging = (Binder.FIRST_CALL_TRANSACTION + 35);
	static final int TRANSACTION_isTracking = (Binder.FIRST_CALL_TRANSACTION + 36);
	static final int TRANSACTION_setTracking = (Binder.FIRST_CALL_TRANSACTION + 37);
	static final int TRANSACTION_getHostName = (Binder.FIRST_CALL_TRANSACTION + 38);
	static final int TRANSACTION_getRealm = (Binder.FIRST_CALL_TRANSACTION + 39);
	static final int TRANSACTION_getUserName = (Binder.FIRST_CALL_TRANSACTION + 40);
	static final int TRANSACTION_getPasswordHint = (Binder.FIRST_CALL_TRANSACTION + 41);
	static final int TRANSACTION_getSessionId = (Binder.FIRST_CALL_TRANSACTION + 42);
	static final int TRANSACTION_hasConnection = (Binder.FIRST_CALL_TRANSACTION + 43);
	static final int TRANSACTION_getStatus = (Binder.FIRST_CALL_TRANSACTION + 44);
	static final int TRANSACTION_getCode = (Binder.FIRST_CALL_TRANSACTION + 45);
	static final int TRANSACTION_getFlags = (Binder.FIRST_CALL_TRANSACTION + 46);
	static final int TRANSACTION_setFlag = (Binder.FIRST_CALL_TRANSACTION + 47);
	static final int TRANSACTION_isReady = (Binder.FIRST_CALL_TRANSACTION + 48);
	static final int TRANSACTION_isConnecting = (Binder.FIRST_CALL_TRANSACTION + 49);
	static final int TRANSACTION_hasError = (Binder.FIRST_CALL_TRANSACTION + 50);
	static final int TRANSACTION_isBusy = (Binder.FIRST_CALL_TRANSACTION + 51);
	static final int TRANSACTION_isIdle = (Binder.FIRST_CALL_TRANSACTION + 52);
	static final int TRANSACTION_getServerName = (Binder.FIRST_CALL_TRANSACTION + 53);
	static final int TRANSACTION_getClientName = (Binder.FIRST_CALL_TRANSACTION + 54);
	static final int TRANSACTION_getScore = (Binder.FIRST_CALL_TRANSACTION + 55);
	static final int TRANSACTION_getMessage = (Binder.FIRST_CALL_TRANSACTION + 56);
	static final int TRANSACTION_flush = (Binder.FIRST_CALL_TRANSACTION + 57);
	static final int TRANSACTION_addEventCallback = (Binder.FIRST_CALL_TRANSACTION + 58);
	static final int TRANSACTION_addNamedCallback = (Binder.FIRST_CALL_TRANSACTION + 59);
	static final int TRANSACTION_removeEventCallback = (Binder.FIRST_CALL_TRANSACTION + 60);
	static final int TRANSACTION_setEventCallback = (Binder.FIRST_CALL_TRANSACTION + 61);
	static final int TRANSACTION_clearCache = (Binder.FIRST_CALL_TRANSACTION + 62);
	static final int TRANSACTION_close = (Binder.FIRST_CALL_TRANSACTION + 63);
	static final int TRANSACTION_isClosed = (Binder.FIRST_CALL_TRANSACTION + 64);
	static final int TRANSACTION_isOpen = (Binder.FIRST_CALL_TRANSACTION + 65);
	static final int TRANSACTION_open = (Binder.FIRST_CALL_TRANSACTION + 66);
	static final int TRANSACTION_shutdown = (Binder.FIRST_CALL_TRANSACTION + 67);
}
