/*
 * Client-side IVpnProfile for a service object that lives in another process. Each method packs
 * the interface token and its string argument into a Parcel and sends it through the held IBinder
 * with a transaction code. It then reads back an exception marker and the result. The codes pair
 * with VpnProfileStub.onTransact, and those pairings, not the constant names, decide which server
 * method runs. For example, getVersion sends TRANSACTION_updateVPNConnection, which the stub
 * dispatches to getVersion, so any code changed here must change the same way in the stub.
 */
package net.jalnero.junos.pulse.android.vpnprofile;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

final class VpnProfileProxy implements IVpnProfile
{
	/**
	 * Binder of the remote service; asBinder returns it so the framework can identify the remote
	 * object.
	 */
	private IBinder remote;
	
	VpnProfileProxy(IBinder iBinder)
	{
		this.remote = iBinder;
	}
	
	public IBinder asBinder()
	{
		return this.remote;
	}
	
	/**
	 * Must equal the stub's DESCRIPTOR, because the stub's enforceInterface rejects a call whose
	 * token differs.
	 */
	private static String getDescriptor()
	{
		return "net.jalnero.junos.pulse.android.vpnprofile.IVpnProfile";
	}
	
	@Override
	public final int addVPNConnection(String arg0) throws RemoteException 
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try
		{
			// The token goes first so the receiver can check it before reading arguments.
			_data.writeInterfaceToken(getDescriptor());
			_data.writeString(arg0);
			
			// Flag 0 makes a blocking two-way call, so the reply parcel is filled by the time
			// transact returns.
			this.remote.transact(VpnProfileStub.TRANSACTION_addVPNConnection, _data, _reply, 0);
			// Rethrows any exception the service wrote into the reply. It must come before the
			// result read, because the stub writes its no-exception marker ahead of the value.
			_reply.readException();
			_result = _reply.readInt();
		}
		finally
		{
			// Both parcels come from a shared pool and go back in finally, even when transact or
			// readException throws.
			_reply.recycle();
			_data.recycle();
		}
		
		return _result;
	}
	
	@Override
	public final int getVersion() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try
		{
			_data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnprofile.IVpnProfile");
			// getVersion writes no argument, and the stub's handler for this code reads none.
			this.remote.transact(VpnProfileStub.TRANSACTION_updateVPNConnection, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		}
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		
		return _result;
	}
	
	@Override
	public final int updateVPNConnection(String arg0)
	throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try
		{
			_data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnprofile.IVpnProfile");
			_data.writeString(arg0);
			this.remote.transact(VpnProfileStub.TRANSACTION_checkVPNConnection, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		}
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		
		return _result;
	}
	
	@Override
	public final List getVPNConnections() throws RemoteException 
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		List _result;
		try
		{
			_data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnprofile.IVpnProfile");
			// The reply carries a string list; createStringArrayList builds a new list from it.
			this.remote.transact(VpnProfileStub.TRANSACTION_addToKeyStore, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createStringArrayList();
		}
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		
		return _result;
	}

	@Override
	public final int checkVPNConnection(String arg0)
	throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try
		{
			_data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnprofile.IVpnProfile");
			_data.writeString(arg0);
			this.remote.transact(VpnProfileStub.TRANSACTION_deleteVPNConnection, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		}
		finally
		{
			_reply.recycle();
			_data.recycle();
		}

		return _result;
	}

	@Override
	public final String getProfileInfo(String arg0)
	throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		String _result;
		try
		{
			_data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnprofile.IVpnProfile");
			_data.writeString(arg0);
			this.remote.transact(VpnProfileStub.TRANSACTION_getVPNConnections, _data, _reply, 0);
			_reply.readException();
			// readString gives null when the service wrote null, so callers may get null back.
			_result = _reply.readString();
		} 
		finally 
		{
			_reply.recycle();
			_data.recycle();
		}

		return _result;
	}

	@Override
	public final int deleteVPNConnection(String arg0)
	throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try
		{
			_data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnprofile.IVpnProfile");
			_data.writeString(arg0);
			this.remote.transact(VpnProfileStub.TRANSACTION_getProfileInfo, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} 
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		
		return _result;
	}

	@Override
	public final int addToKeyStore(String arg0)
	throws RemoteException 
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try
		{
			_data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnprofile.IVpnProfile");
			_data.writeString(arg0);
			this.remote.transact(VpnProfileStub.TRANSACTION_checkCertificate, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} 
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		
		return _result;
	}

	@Override
	public final int checkCertificate(String arg0)
	throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try
		{
			_data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnprofile.IVpnProfile");
			_data.writeString(arg0);
			this.remote.transact(VpnProfileStub.TRANSACTION_getCertificateInfo, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} 
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		
		return _result;
	}

	@Override
	public final String getCertificateInfo(String arg0)
	throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		String _result;
		try
		{
			_data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnprofile.IVpnProfile");
			_data.writeString(arg0);
			// The result is a string read from the reply and may be null in the same way.
			this.remote.transact(VpnProfileStub.TRANSACTION_getVersion, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readString();
		} 
		finally
		{
			_reply.recycle();
			_data.recycle();
		}
		
		return _result;
	}
}
