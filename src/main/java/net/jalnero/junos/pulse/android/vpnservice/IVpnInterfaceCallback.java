package net.jalnero.junos.pulse.android.vpnservice;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Calls from the VPN service back to the app that registered with it.
 */
public abstract interface IVpnInterfaceCallback
  extends IInterface
{
  /**
   * The tunnel ended; status is the reason the service gives.
   */
  public abstract void vpnSessionEnded(int status)
    throws RemoteException;
}
