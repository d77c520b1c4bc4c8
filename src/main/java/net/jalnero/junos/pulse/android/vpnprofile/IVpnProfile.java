/*
 * Declares the calls a client can make on the VPN profile service: adding, updating, checking,
 * deleting and listing connections, profile and certificate queries, and key-store import. Each
 * takes at most one string argument and can throw RemoteException when the call crosses a process
 * boundary.
 */
package net.jalnero.junos.pulse.android.vpnprofile;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IVpnProfile extends IInterface
{
	public int getVersion() throws RemoteException;
	public int addVPNConnection(String arg) throws RemoteException;
	public int updateVPNConnection(String arg) throws RemoteException;
	public List getVPNConnections() throws RemoteException;
	public int checkVPNConnection(String vpnName) throws RemoteException;
	public String getProfileInfo(String vpnName) throws RemoteException;
	public int deleteVPNConnection(String vpnName) throws RemoteException;
	public int addToKeyStore(String arg) throws RemoteException;
	public int checkCertificate(String certificateName) throws RemoteException;
	public String getCertificateInfo(String certificateName) throws RemoteException;
}
