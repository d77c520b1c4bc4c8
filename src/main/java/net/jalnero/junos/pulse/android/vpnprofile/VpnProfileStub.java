/*
 * Server side of the IVpnProfile binder protocol; a subclass supplies the ten methods. onTransact
 * decodes each code, checks the interface token and reads the optional string argument. It then
 * calls the paired method and writes a no-exception marker followed by the result. The
 * code-to-method pairing matches VpnProfileProxy's, though the constant names differ from the
 * methods they carry; for example, TRANSACTION_addToKeyStore carries getVPNConnections.
 */
package net.jalnero.junos.pulse.android.vpnprofile;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public abstract class VpnProfileStub extends Binder implements IVpnProfile
{
	private static final String DESCRIPTOR = "net.jalnero.junos.pulse.android.vpnprofile.IVpnProfile";
	
	/**
	 * Codes start at FIRST_CALL_TRANSACTION so they cannot clash with framework codes such as
	 * INTERFACE_TRANSACTION. Each value is shared with the proxy, so renumbering must happen on
	 * both sides.
	 */
	static final int TRANSACTION_addVPNConnection    = IBinder.FIRST_CALL_TRANSACTION + 0;
	static final int TRANSACTION_updateVPNConnection = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_checkVPNConnection  = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_deleteVPNConnection = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_addToKeyStore       = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_getVPNConnections   = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TRANSACTION_getProfileInfo      = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TRANSACTION_checkCertificate    = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TRANSACTION_getCertificateInfo  = IBinder.FIRST_CALL_TRANSACTION + 8;
	static final int TRANSACTION_getVersion          = IBinder.FIRST_CALL_TRANSACTION + 9;
	
	/**
	 * Registering under DESCRIPTOR lets queryLocalInterface return this object to callers in the
	 * same process.
	 */
	public VpnProfileStub() {
		this.attachInterface(this, DESCRIPTOR);
	}
	
	/**
	 * Returns null for null. A binder whose local interface is an IVpnProfile is returned as is,
	 * so calls skip parceling. Any other binder, including one from another process, is wrapped in
	 * a VpnProfileProxy.
	 */
	private static IVpnProfile asInterface(IBinder obj)
	{
		if (obj == null) {
			return null;
		}
		
		IInterface queryIface = obj.queryLocalInterface(DESCRIPTOR);
		
		if (queryIface != null && queryIface instanceof IVpnProfile) {
			return (IVpnProfile)queryIface;
		}
		else {
			return new VpnProfileProxy(obj);
		}
	}
	
	public IBinder asBinder()
	{
		return this;
	}
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	throws RemoteException 
	{
		
		switch (code)
		{
			// Answers the framework's descriptor query with no token check.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			
			case TRANSACTION_addVPNConnection:
			{
				// Throws SecurityException when the caller's token differs from DESCRIPTOR, before
				// any argument is read.
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = this.addVPNConnection(data.readString());
				// Writing the marker and then the value mirrors the proxy, which calls
				// readException and then reads.
				reply.writeNoException();
				reply.writeInt(_arg0);
				return true;
			}
			
			case TRANSACTION_updateVPNConnection:
			{
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = this.getVersion();
				reply.writeNoException();
				reply.writeInt(_arg0);
				return true;
			}
			
			case TRANSACTION_checkVPNConnection:
			{
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = this.updateVPNConnection(data.readString());
				reply.writeNoException();
				reply.writeInt(_arg0);
				return true;
			}
			
			case TRANSACTION_addToKeyStore:
			{
				data.enforceInterface(DESCRIPTOR);
				List<String> _result = this.getVPNConnections();
				reply.writeNoException();
				// The list goes out as strings, which the proxy rebuilds with
				// createStringArrayList.
				reply.writeStringList(_result);
				return true;
			}
			
			case TRANSACTION_getVPNConnections:
			{
				data.enforceInterface(DESCRIPTOR);
				String result = this.getProfileInfo(data.readString());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			
			case TRANSACTION_deleteVPNConnection:
			{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.checkVPNConnection(data.readString());
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			
			case TRANSACTION_getProfileInfo:
			{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.deleteVPNConnection(data.readString());
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			
			case TRANSACTION_checkCertificate:
			{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.addToKeyStore(data.readString());
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			
			case TRANSACTION_getCertificateInfo:
			{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.checkCertificate(data.readString());
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			
			case TRANSACTION_getVersion:
			{
				data.enforceInterface(DESCRIPTOR);
				String ret = this.getCertificateInfo(data.readString());
				reply.writeNoException();
				reply.writeString(ret);
				return true;
			}
		}
		
		// Codes not listed above go to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
}
