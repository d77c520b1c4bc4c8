package net.jalnero.junos.pulse.android.vpnservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * App side of the callback: the app extends this, and onTransact unpacks the service's calls.
 */
public abstract class IVpnInterfaceCallback$Stub
  extends Binder
  implements IVpnInterfaceCallback
{
  private static final String DESCRIPTOR = "net.jalnero.junos.pulse.android.vpnservice.IVpnInterfaceCallback";
  static final int TRANSACTION_vpnSessionEnded = 1;

  public IVpnInterfaceCallback$Stub()
  {
    attachInterface(this, DESCRIPTOR);
  }

  public static IVpnInterfaceCallback asInterface(IBinder binder)
  {
    if (binder == null) {
      return null;
    }
    IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
    if ((localInterface != null) && ((localInterface instanceof IVpnInterfaceCallback))) {
      return (IVpnInterfaceCallback)localInterface;
    }
    return new Proxy(binder);
  }

  public IBinder asBinder()
  {
    return this;
  }

  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    if (code == TRANSACTION_vpnSessionEnded) {
      data.enforceInterface(DESCRIPTOR);
      vpnSessionEnded(data.readInt());
      reply.writeNoException();
      return true;
    }
    return super.onTransact(code, data, reply, flags);
  }

  /**
   * Service side, where the app lives in another process.
   */
  private static final class Proxy
    implements IVpnInterfaceCallback
  {
    private final IBinder mRemote;

    Proxy(IBinder remote)
    {
      this.mRemote = remote;
    }

    public IBinder asBinder()
    {
      return this.mRemote;
    }

    public void vpnSessionEnded(int status)
      throws RemoteException
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try
      {
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeInt(status);
        this.mRemote.transact(TRANSACTION_vpnSessionEnded, data, reply, 0);
        reply.readException();
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }
    }
  }
}
