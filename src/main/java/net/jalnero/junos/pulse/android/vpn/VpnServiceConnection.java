package net.jalnero.junos.pulse.android.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.util.NetUtil;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.vpnservice.IVpnInterface;
import net.jalnero.junos.pulse.android.vpnservice.IVpnInterface$Stub;
import net.jalnero.junos.pulse.android.vpnservice.IVpnInterfaceCallback;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;

/**
 * Keeps the binding to whichever VPN service class suits the device, and stores the last start
 * request so it can be replayed after a bind or rebind.
 */
public final class VpnServiceConnection implements ServiceConnection {
	private static final String KNOX_SERVICE_CLASS = "net.jalnero.junos.pulse.android.vpnservice.VpnServiceKnox";
	
	private static final String ICS_SERVICE_CLASS = "net.jalnero.junos.pulse.android.vpnservice.VpnServiceIcs";
	
	private static final String LEGACY_SERVICE_CLASS = "net.jalnero.junos.pulse.android.vpnservice.VpnServiceLegacy";
			
	/**
	 * IPC interface to the VpnService.
	 */
	private IVpnInterface vpnInterface;

	private IVpnInterfaceCallback interfaceCallback = new VpnCallback(this);

	/**
	 * Set to 1 when startVpn arrives before the service is bound; onServiceConnected replays the
	 * saved arguments and then clears it.
	 */
	private int needsRestart = 0;
	private String server;
	private String userName;
	private String password;
	private String realm;
	private boolean perApp = false;
	private boolean persistent = false;
	/**
	 * Callback which the caller of startVpnService can set to execute code once
	 * the service is connected.
	 */
	
	private StartCallback pendingCallback;

	/**
	 * The application context.
	 */
    Context context;

	/**
	 * Constructor.
	 */
	public VpnServiceConnection(Context context) {
        this.context = context;
	}
	
	// Private method to simplify casting context to expected interface
    private VpnAppState getApp()
    {
        return ((VpnAppState)context);
    }
	
	private void stopVpnService(){
    	if (vpnInterface != null) {
				Intent intent = new Intent();
				// Uses the class name saved when the service was started, so stopping targets the
				// same service even if the Knox support check would now give a different result.
				String serviceClass = PreferenceStore.getStringPref("activeVpnService");
				AppLog.logDebug("stopping " + serviceClass);
				intent.setClassName(context, serviceClass);
				// Unbinding comes before stopService because a service that is still bound with
				// BIND_AUTO_CREATE is not destroyed by stopService alone.
				context.unbindService(this);

				if (context.stopService(intent)) {
					AppLog.logDebug("stopService returned true");
				} else {
					AppLog.logDebug("stopService returned false");
				}
				// Cleared here because unbindService does not call onServiceDisconnected, so that
				// method's restart logic does not run.
				vpnInterface = null;
        }
    }
	public int startVpn(String server, String userName, String password, String realm, 
        boolean perApp, boolean persistent) {
        int result = 0;

        this.server = server;
        this.userName = userName;
        this.password = password;
        this.realm = realm;
        this.perApp = perApp;
        this.persistent = persistent;

        // While unbound, the request is only stored and the result stays 0; the actual start
        // happens once the bind completes.
        if (vpnInterface == null) {
            startVpnService(null);
            needsRestart = 1;
        } else {
            try {
				result = vpnInterface.startVpnEx(this.server,this.userName,this.password, 
                    this.realm, this.perApp, this.persistent);
			} catch (RemoteException e) {
				VpnSamsungKnoxService.setVpnStatus(4);
				this.getClass().getName();
				AppLog.logDebug("startVpnEx exception: " + e);
			}
		}

        return result;
	}
    public Intent prepareKnox(String bundleName) {
        Intent result = null;
        if (vpnInterface != null) {
            try {
                result = vpnInterface.callKnoxPrepare(bundleName, false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
    /**
     * Restart or Start the vpn services
     * 
     */

	public void restartVpnService() {
        // Removing the preference first means a failure later in the restart does not leave the
        // flag set.
        PreferenceStore.removePref("needToRestartVpnService");

		if (vpnInterface != null) {
            try {
                vpnInterface.setHasPerAppVpn();
			} catch (RemoteException e) {
                AppLog.logDebug("setHasPerAppVpn exception " + e);
			}		
		}	
		PreferenceStore.putStringPref("hasPerAppVpn","true");
        AppLog.logDebug("restartVpnService: stopVpnService");

		stopVpnService();
        AppLog.logDebug("restartVpnService: startVpnService");

		startVpnService(null);
	}
	
	public void startVpnService(StartCallback callback) {
        AppLog.logDebug("startVpnService m_Interface is " + (vpnInterface == null ? "null" : "not null") + " pid=" + android.os.Process.myPid());

        // Replaces any earlier callback that is still pending, so only the most recent caller is
        // notified when the service connects.
        pendingCallback = callback;

		if (vpnInterface == null) {
			Intent intent = new Intent();
			// Knox and Ics services are only chosen on ICE_CREAM_SANDWICH and newer; older devices
			// always get the legacy service.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if(NetUtil.isKnoxVpnSupported()){
					AppLog.logDebug("starting VpnServiceKnox");
					intent.setClassName(context, KNOX_SERVICE_CLASS);
					PreferenceStore.putStringPref("activeVpnService", KNOX_SERVICE_CLASS);
				}else{
					AppLog.logDebug("starting VpnServiceIcs");
					intent.setClassName(context, ICS_SERVICE_CLASS);
					PreferenceStore.putStringPref("activeVpnService", ICS_SERVICE_CLASS);
				}
			} else {
				AppLog.logDebug("starting VpnServiceLegacy");
				intent.setClassName(context, LEGACY_SERVICE_CLASS);
				PreferenceStore.putStringPref("activeVpnService", LEGACY_SERVICE_CLASS);
			}
			// Starting the service before binding keeps it running after the unbind, until
			// stopService is called.
			context.startService(intent);
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } else {
            // Tell the caller to continue
            if (pendingCallback != null)
                pendingCallback.onReady();
        }
    }

    /**
     * Ask the service to disconnect the VPN.
     * 
     * @return status code returned by the service, zero if it is unavailable
     */
    public int stopVpn() {
        int retval = 0;

        if (vpnInterface != null) {
            try {
                retval = vpnInterface.stopVpn();
            } catch (RemoteException e) {
                this.getClass().getName();
                AppLog.logDebug("unable to stop vpn" + e.toString());
            }
        }
        return retval;
    }

    public void delayedDisconnect() {
        AppLog.logWarn("delayedDisconnect " + vpnInterface);
        if (vpnInterface != null) {
            try {
                vpnInterface.delayedDisconnect(0);
            } catch (RemoteException e) {
                this.getClass().getName();
                AppLog.logDebug("unable to disconnect vpn" + e.toString());
            }
        }
    }

    /**
     * Get the number of bytes that were received.
     * 
     * @return total number of bytes received by the VPN.
     */
    public int getRxBytes() {
        int retval = 0;

        if (vpnInterface != null) {
            try {
                retval = vpnInterface.getRx();
            } catch (RemoteException e) {
                this.getClass().getName();
                AppLog.logDebug("unable to get Rx value" + e.toString());
            }
        }
        return retval;
    }

    /**
     * Get the number of bytes that were sent.
     * 
     * @return total number of bytes sent by the VPN.
     */
    public int getTxBytes() {
        int retval = 0;

        if (vpnInterface != null) {
            try {
                retval = vpnInterface.getTx();
            } catch (RemoteException e) {
                this.getClass().getName();
                AppLog.logDebug("unable to get Tx value" + e.toString());
            }
        }
        return retval;
    }

    /**
     * Get the VPN ip address
     * 
     * @return value of ip address
     */
    public int getIpAddress() {
        int retval = 0;

        if (vpnInterface != null) {
            try {
                retval = vpnInterface.getIpAddr();
            } catch (RemoteException e) {
                this.getClass().getName();
                AppLog.logDebug("unable to get Tx value" + e.toString());
            }
        }
        return retval;
    }

    /**
     * Get the client starttime for the connection
     * 
     * @return value of the client connection time
     */
    public long getStartTime() {
        long retval = 0;

        if (vpnInterface != null) {
            try {
                retval = vpnInterface.getStartTime();
            } catch (RemoteException e) {
                this.getClass().getName();
                AppLog.logDebug("unable to get start time" + e.toString());
            }
        }
        return retval;
    }

    /**
     * Is the VPN service capable (support CIC, device admin options etc.)
     * 
     * @return true if capable
     */
    public boolean isVpnCapable() {
        boolean result = false;

        if (vpnInterface == null) {
            this.getClass().getName();
            AppLog.logDebug("isVpnCapable: interface is null");
        } else {
            try {
                result = vpnInterface.isVpnCapable();
            } catch (RemoteException e) {
                this.getClass().getName();
                AppLog.logDebug("isVpnCapable: exception " + e);
            }
        }
        return result;
    }

    /**
     * Get text describing the VPN service state.
     * 
     * @return state formatted as text.
     */
    public String getStateText() {
        String result = "";

        if (vpnInterface == null) {
            // 7 is the same state value getState() returns when the service is unavailable.
            result = (getApp()).getMessage(7);
        } else {
            try {
                int state = vpnInterface.getState();
                result = (getApp()).getMessage(state);
            } catch (RemoteException e) {
                this.getClass().getName();
                AppLog.logDebug("getState: exception: " + e);
                result = (getApp()).getMessage(7);
            }
        }
        return result;
    }

    /**
     * Get the vpn service state.
     * 
     * @return state, or 7 if the service is unavailable or throws.
     */
    public int getState() {
        int result = 7;

        if (vpnInterface != null) {
            try {
                result = vpnInterface.getState();
            } catch (RemoteException e) {
                this.getClass().getName();
                AppLog.logDebug("getState: exception: " + e);
            }
        }
        return result;
    }

    /**
     * Is the VpnService connected
     * @return true if connected
     */
    public boolean isBound() {
        return vpnInterface != null;
    }

    @Override
    public void onServiceConnected(ComponentName classname, IBinder obj) {
        // The interface is set before the callbacks and replay run, so their calls reach the new
        // binding.
        vpnInterface = IVpnInterface$Stub.asInterface(obj);
        AppLog.logDebug("Service Connected");

        try {
            vpnInterface.registerCallback(interfaceCallback);
		} catch (RemoteException e) {
			// unable to register the callback.
            AppLog.logDebug("Unable to register vpnstatus callback");
		}

        // Execute the pending callback, if there is one
        if (pendingCallback != null) {
            pendingCallback.onReady();
            pendingCallback = null;
		}
        
        // Start the vpn that was requested before the service was bound
        if (needsRestart != 0 && server != null && userName != null) {
            // Because vpnInterface is set by now, this call goes straight to the service instead
            // of queuing again.
            startVpn(server, userName, password, realm, perApp, persistent);
            needsRestart = 0;
        }
    }

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		vpnInterface = null;
		
		// Restart the Vpn Service after it went away
        
		AppLog.logDebug("Service DisConnected, restarting");
        // startVpnService only queues the bind, so vpnInterface is still null here; the following
        // startVpn call only stores its arguments, and onServiceConnected replays them.
        needsRestart = 0;
        startVpnService(null);
        
		// Start the vpn if there was a prior instance running
		if (getApp().getConfig().consumeWasConnected())
        	startVpn(server, userName, password, realm, perApp, persistent);
	}
}
