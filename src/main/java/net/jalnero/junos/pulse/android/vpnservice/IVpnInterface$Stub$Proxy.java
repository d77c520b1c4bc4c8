/*
 * Client-side half of a Binder call to the VPN service. Each method packs its arguments into a
 * pooled Parcel after the interface token, sends them to the remote object with a fixed
 * transaction code, and unpacks the reply. The codes and the write order must mirror the cases in
 * IVpnInterface$Stub.onTransact, which reads the same fields in the same order; if they differ,
 * data is misread without any error. Every call passes flags 0, so it blocks until the service
 * answers. Any exception the service recorded is rethrown by readException before the result is
 * read, and both parcels go back to the pool in finally blocks even when the call fails.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IVpnInterface$Stub$Proxy
  implements IVpnInterface
{
  /**
   * Binder of the remote service object, as passed to IVpnInterface$Stub.asInterface; every
   * transaction goes through it, and asBinder returns it unchanged.
   */
  private IBinder mRemote;
  
  IVpnInterface$Stub$Proxy(IBinder remote)
  {
    this.mRemote = remote;
  }
  
  public IBinder asBinder()
  {
    return this.mRemote;
  }
  
  /**
   * Sends code 17 with the string, then the flag as 1 or 0. The reply carries a presence int: 0
   * leaves the result null, and any other value means an Intent follows and is rebuilt with
   * Intent.CREATOR, matching how the stub writes it.
   */
  public Intent callKnoxPrepare(String value, boolean flag)
    throws RemoteException
  {
    Intent intent = null;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      // The token must be written first, because the stub's enforceInterface checks it before
      // reading any argument.
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      data.writeString(value);
      data.writeInt(flag ? 1 : 0);
      // Flags 0 makes this a two-way call that waits until the service has filled the reply
      // parcel.
      this.mRemote.transact(17, data, reply, 0);
      // Rethrows any exception the service wrote into the reply; without it, the exception header
      // would be read as the presence int below.
      reply.readException();
      if (reply.readInt() != 0) {
        intent = (Intent)Intent.CREATOR.createFromParcel(reply);
      }
      return intent;
    }
    finally
    {
      // Both parcels return to the shared pool here and must not be used afterwards; the finally
      // block does this on the exception path too.
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 15 with the single int; no value is returned, and the reply is only checked for an
   * exception.
   */
  public void delayedDisconnect(int delay)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      data.writeInt(delay);
      this.mRemote.transact(15, data, reply, 0);
      reply.readException();
      return;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * The same string is sent as the token in every call and attached by the stub's constructor.
   */
  public String getInterfaceDescriptor()
  {
    return "net.jalnero.junos.pulse.android.vpnservice.IVpnInterface";
  }
  
  /**
   * Code 9; returns the raw int the service wrote, with no conversion on this side.
   */
  public int getIpAddr()
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      this.mRemote.transact(9, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 5; like getTx, it returns the raw int from the reply.
   */
  public int getRx()
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      this.mRemote.transact(5, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 8 is the only call whose result is a long, so readLong here must pair with the stub's
   * writeLong.
   */
  public long getStartTime()
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      this.mRemote.transact(8, data, reply, 0);
      reply.readException();
      long result = reply.readLong();
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 7; the int state is passed through as the service wrote it.
   */
  public int getState()
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      this.mRemote.transact(7, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  public int getTx()
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      this.mRemote.transact(6, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 13; the service sends the boolean as an int, so 1 gives true and 0 gives false, and any
   * nonzero value also counts as true.
   */
  public boolean isVpnCapable()
    throws RemoteException
  {
    boolean capable = false;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      this.mRemote.transact(13, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      if (result != 0) {
        capable = true;
      }
      return capable;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 16; the socket int is written as is and nothing comes back.
   */
  public void protect(int socket)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      data.writeInt(socket);
      this.mRemote.transact(16, data, reply, 0);
      reply.readException();
      return;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 10; sends the callback's binder so the service can call it from its own process. A null
   * callback is written as a null binder rather than rejected here.
   */
  public void registerCallback(IVpnInterfaceCallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      this.mRemote.transact(10, data, reply, 0);
      reply.readException();
      return;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 18 carries nothing but the token and returns nothing.
   */
  public void setHasPerAppVpn()
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      this.mRemote.transact(18, data, reply, 0);
      reply.readException();
      return;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 12 with the int, then the flag as 1 or 0, in the order the stub reads them.
   */
  public void startReconnect(int value, boolean flag)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      data.writeInt(value);
      data.writeInt(flag ? 1 : 0);
      this.mRemote.transact(12, data, reply, 0);
      reply.readException();
      return;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 1 with three strings in order; writeString accepts null, which the stub reads back as
   * null.
   */
  public int startVpn(String first, String second, String third)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      data.writeString(first);
      data.writeString(second);
      data.writeString(third);
      this.mRemote.transact(1, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 3: four strings, then two flags as 1 or 0. The stub reads exactly this sequence, so
   * reordering the writes would swap arguments.
   */
  public int startVpnEx(String first, String second, String third, String fourth, boolean firstFlag, boolean secondFlag)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      data.writeString(first);
      data.writeString(second);
      data.writeString(third);
      data.writeString(fourth);
      data.writeInt(firstFlag ? 1 : 0);
      data.writeInt(secondFlag ? 1 : 0);
      this.mRemote.transact(3, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Same layout as startVpn; only code 2 differs, and that code is what routes the call to
   * startVpnFIPS in the stub.
   */
  public int startVpnFIPS(String first, String second, String third)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      data.writeString(first);
      data.writeString(second);
      data.writeString(third);
      this.mRemote.transact(2, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 4, with no arguments; returns the int result.
   */
  public int stopVpn()
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      this.mRemote.transact(4, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 14, with no arguments; returns the int result.
   */
  public int tearDownTunnel()
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      this.mRemote.transact(14, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  /**
   * Code 11, using the same binder encoding as registerCallback.
   */
  public void unregisterCallback(IVpnInterfaceCallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      this.mRemote.transact(11, data, reply, 0);
      reply.readException();
      return;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
}
