/*
 * Declares the operations the VPN service offers across processes. The stub, which the service
 * subclasses, and the proxy, which clients call, both implement it. Each method may throw
 * RemoteException when the call cannot be delivered, for example if the service process has died.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.content.Intent;
import android.os.IInterface;
import android.os.RemoteException;

public abstract interface IVpnInterface
  extends IInterface
{
  /**
   * May return null; over Binder, a null Intent is carried as a 0 presence marker.
   */
  public abstract Intent callKnoxPrepare(String value, boolean flag)
    throws RemoteException;
  
  public abstract void delayedDisconnect(int delay)
    throws RemoteException;
  
  public abstract int getIpAddr()
    throws RemoteException;
  
  public abstract int getRx()
    throws RemoteException;
  
  public abstract long getStartTime()
    throws RemoteException;
  
  public abstract int getState()
    throws RemoteException;
  
  public abstract int getTx()
    throws RemoteException;
  
  public abstract boolean isVpnCapable()
    throws RemoteException;
  
  public abstract void protect(int socket)
    throws RemoteException;
  
  /**
   * The callback travels as a binder, so the service can invoke it from its own process.
   */
  public abstract void registerCallback(IVpnInterfaceCallback callback)
    throws RemoteException;
  
  public abstract void setHasPerAppVpn()
    throws RemoteException;
  
  public abstract void startReconnect(int value, boolean flag)
    throws RemoteException;
  
  public abstract int startVpn(String first, String second, String third)
    throws RemoteException;
  
  public abstract int startVpnEx(String first, String second, String third, String fourth, boolean firstFlag, boolean secondFlag)
    throws RemoteException;
  
  public abstract int startVpnFIPS(String first, String second, String third)
    throws RemoteException;
  
  public abstract int stopVpn()
    throws RemoteException;
  
  public abstract int tearDownTunnel()
    throws RemoteException;
  
  public abstract void unregisterCallback(IVpnInterfaceCallback callback)
    throws RemoteException;
}
