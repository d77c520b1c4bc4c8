/*
 * Service-side half of the Binder interface: a concrete subclass supplies the IVpnInterface
 * methods, and incoming transactions are unpacked here and routed to them. The constructor
 * attaches the object under the descriptor, so asInterface gives callers in the same process the
 * object itself and callers in other processes an IVpnInterface$Stub$Proxy. onTransact checks the
 * token, reads the arguments in the order the proxy wrote them, calls the method, then writes a
 * no-exception header followed by any result.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IVpnInterface$Stub
  extends Binder
  implements IVpnInterface
{
  private static final String DESCRIPTOR = "net.jalnero.junos.pulse.android.vpnservice.IVpnInterface";
  /**
   * One transaction code per method, numbered 1 to 18. Each value must equal the literal the proxy
   * passes to transact and the matching case label in onTransact.
   */
  static final int TRANSACTION_callKnoxPrepare = 17;
  static final int TRANSACTION_delayedDisconnect = 15;
  static final int TRANSACTION_getIpAddr = 9;
  static final int TRANSACTION_getRx = 5;
  static final int TRANSACTION_getStartTime = 8;
  static final int TRANSACTION_getState = 7;
  static final int TRANSACTION_getTx = 6;
  static final int TRANSACTION_isVpnCapable = 13;
  static final int TRANSACTION_protect = 16;
  static final int TRANSACTION_registerCallback = 10;
  static final int TRANSACTION_setHasPerAppVpn = 18;
  static final int TRANSACTION_startReconnect = 12;
  static final int TRANSACTION_startVpn = 1;
  static final int TRANSACTION_startVpnEx = 3;
  static final int TRANSACTION_startVpnFIPS = 2;
  static final int TRANSACTION_stopVpn = 4;
  static final int TRANSACTION_tearDownTunnel = 14;
  static final int TRANSACTION_unregisterCallback = 11;
  
  public IVpnInterface$Stub()
  {
    // Registers this object as the local implementation for the descriptor; queryLocalInterface in
    // asInterface depends on this.
    attachInterface(this, "net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
  }
  
  /**
   * Returns null for a null binder. If the binder lives in this process and carries an
   * IVpnInterface, that object is returned and calls run directly without parcels; otherwise the
   * binder is wrapped in a new proxy.
   */
  public static IVpnInterface asInterface(IBinder binder)
  {
    if (binder == null) {
      return null;
    }
    IInterface localInterface = binder.queryLocalInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
    if ((localInterface != null) && ((localInterface instanceof IVpnInterface))) {
      return (IVpnInterface)localInterface;
    }
    return new IVpnInterface$Stub$Proxy(binder);
  }
  
  public IBinder asBinder()
  {
    return this;
  }
  
  /**
   * Returns true for the listed codes and passes back Binder.onTransact's answer for any other
   * code.
   */
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    boolean handled = true;
    switch (code)
    {
    case 1:
    {
      // Throws if the token is not this descriptor, so no argument is read from a parcel meant for
      // another interface.
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      // Java evaluates arguments left to right, so the three reads match the order in which the
      // proxy wrote the strings.
      int result = startVpn(data.readString(), data.readString(), data.readString());
      // The header goes before the result because the proxy's readException consumes it first. If
      // the method throws, the header is never written here.
      reply.writeNoException();
      reply.writeInt(result);
      break;
    }
    case 2:
    {
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      int result = startVpnFIPS(data.readString(), data.readString(), data.readString());
      reply.writeNoException();
      reply.writeInt(result);
      break;
    }
    case 3:
    {
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      String first = data.readString();
      String second = data.readString();
      String third = data.readString();
      String fourth = data.readString();
      // Flags arrive as ints; any nonzero value becomes true.
      boolean firstFlag = data.readInt() != 0;
      boolean secondFlag = data.readInt() != 0;
      int result = startVpnEx(first, second, third, fourth, firstFlag, secondFlag);
      reply.writeNoException();
      reply.writeInt(result);
      break;
    }
    case 4:
    {
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      int result = stopVpn();
      reply.writeNoException();
      reply.writeInt(result);
      break;
    }
    case 5:
    {
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      int result = getRx();
      reply.writeNoException();
      reply.writeInt(result);
      break;
    }
    case 6:
    {
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      int result = getTx();
      reply.writeNoException();
      reply.writeInt(result);
      break;
    }
    case 7:
    {
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      int result = getState();
      reply.writeNoException();
      reply.writeInt(result);
      break;
    }
    case 8:
    {
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      long result = getStartTime();
      reply.writeNoException();
      // writeLong pairs with readLong in the proxy's getStartTime; writing an int here would
      // misalign the reply.
      reply.writeLong(result);
      break;
    }
    case 9:
    {
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      int result = getIpAddr();
      reply.writeNoException();
      reply.writeInt(result);
      break;
    }
    case 10:
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      // Turns the incoming binder back into a callback object with
      // IVpnInterfaceCallback$Stub.asInterface before registerCallback sees it.
      registerCallback(IVpnInterfaceCallback$Stub.asInterface(data.readStrongBinder()));
      reply.writeNoException();
      break;
    case 11:
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      unregisterCallback(IVpnInterfaceCallback$Stub.asInterface(data.readStrongBinder()));
      reply.writeNoException();
      break;
    case 12:
    {
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      int value = data.readInt();
      boolean flag = data.readInt() != 0;
      startReconnect(value, flag);
      reply.writeNoException();
      break;
    }
    case 13:
    {
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      boolean capable = isVpnCapable();
      reply.writeNoException();
      // The boolean is sent as 1 or 0, which the proxy turns back into a boolean.
      reply.writeInt(capable ? 1 : 0);
      break;
    }
    case 14:
    {
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      int result = tearDownTunnel();
      reply.writeNoException();
      reply.writeInt(result);
      break;
    }
    case 15:
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      delayedDisconnect(data.readInt());
      reply.writeNoException();
      break;
    case 16:
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      protect(data.readInt());
      reply.writeNoException();
      break;
    case 17:
    {
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      String value = data.readString();
      boolean flag = data.readInt() != 0;
      Intent intent = callKnoxPrepare(value, flag);
      reply.writeNoException();
      // A null Intent is sent as a single 0. Otherwise 1 is written, then the Intent's contents
      // with the return-value flag, and the proxy reads them in that order.
      if (intent != null)
      {
        reply.writeInt(1);
        intent.writeToParcel(reply, 1);
      }
      else
      {
        reply.writeInt(0);
      }
      break;
    }
    case 18:
      data.enforceInterface("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      setHasPerAppVpn();
      reply.writeNoException();
      break;
    // INTERFACE_TRANSACTION: reply with the interface descriptor
    case 1598968902:
      reply.writeString("net.jalnero.junos.pulse.android.vpnservice.IVpnInterface");
      break;
    default:
      // Unlisted codes go to Binder.onTransact, which handles the system codes and returns false
      // for unknown ones.
      handled = super.onTransact(code, data, reply, flags);
      break;
    }
    return handled;
  }
}
