/*
 * Holds the wanted camera, Wi-Fi and Bluetooth permissions and applies them through Android's
 * DevicePolicyManager and, where present, the Samsung enterprise RestrictionPolicy. The allowed
 * fields come from the constructor or the disallow methods, and applyRestrictions pushes them to
 * the device. loadRestrictions reads the device's actual state into the separate enabled fields.
 * Camera is set through DevicePolicyManager first, and the Samsung camera call runs only if that
 * step did not succeed. Wi-Fi and Bluetooth are set only through the Samsung API. When the admin
 * is not active, notifications are shown instead of setting anything.
 */
package net.jalnero.junos.pulse.android.mdm.restrictions;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.NotificationHelper;

public final class DeviceRestrictions {

	@SuppressWarnings("unused")
	private static final String TAG = "Restrictions";

	/**
	 * The enabled fields hold device state read by loadRestrictions and stay true until it runs.
	 * The allowed fields hold the requested policy.
	 */
	private boolean cameraEnabled = true; // current camera restriction status for device
	private boolean wifiEnabled = true;
	private boolean bluetoothEnabled = true;
	
	private boolean cameraAllowed = true;
	private boolean bluetoothAllowed = true;
	private boolean wifiAllowed = true;
	
	public DeviceRestrictions() {
	}

	public DeviceRestrictions(boolean allowCamera, boolean allowWifi, boolean allowBT) {
		cameraAllowed = allowCamera;
		wifiAllowed   = allowWifi;
		bluetoothAllowed = allowBT;
	}
	
	public final boolean isCameraAllowed(){
		return cameraAllowed;		
	}
	
	public final void disallowCamera() {
		cameraAllowed = false;
	}

	private boolean isCameraRestricted() {
		return !cameraEnabled;
	}	

	public final boolean isBluetoothAllowed(){
		return bluetoothAllowed;
	}

	public final void disallowBluetooth() {
		this.bluetoothAllowed = false;
	}
	
	private boolean isBluetoothRestricted(){
		return !bluetoothEnabled;
	}	
	
	public final boolean isWifiAllowed(){
		return wifiAllowed;
	}
	
	public final void disallowWifi() {
		this.wifiAllowed = false;
	}
	
	private boolean isWifiRestricted() {
		return !wifiEnabled;
	}	

	public final void applyRestrictions(Context mCtx) {
		boolean androidRestrictionsSet = false;

		// On API level 15 and above, use DevicePolicyManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			try {
				ComponentName adminName = PreferenceStore.getAdminComponent();
				DevicePolicyManager devicePolicyManager = (DevicePolicyManager) JunosApplication
						.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
				// With an inactive admin, notifications 7 and 8 are removed and notification 5 is
				// posted. No restriction is set.
				if (!devicePolicyManager.isAdminActive(adminName)) {
					FileLogger.logWarn("admin not active ");
					NotificationHelper.removePulseNotification(JunosApplication.getInstance(), 7);
					NotificationHelper.removePulseNotification(JunosApplication.getInstance(), 8);
					NotificationHelper.addPulseNotification(JunosApplication.getInstance(), 5, 0);
				}
				else {
					// setCameraDisabled takes the inverse of the allowed flag.
					devicePolicyManager.setCameraDisabled(adminName, !cameraAllowed);
					androidRestrictionsSet = true;
				}
			}
			catch (Exception ex) {
				FileLogger.logWarn("Cannot set the camera restrictions " + ex);
			}
		}

		// For devices having Samsung Enterprise support
		if(DeviceUtils.isSamsungApiAvailable(238)) {	
			try {
				EnterpriseDeviceManager edm = new EnterpriseDeviceManager(mCtx);

				if(!edm.isAdminActive(PreferenceStore.getAdminComponent())){
					FileLogger.logWarn("edm admin not active ");
					NotificationHelper.addPulseNotification(JunosApplication.getInstance(), 5, 0);
				}
				else {
					RestrictionPolicy policy = edm.getRestrictionPolicy();
	
					// Short-circuit: setCameraState is skipped when the Android step already set
					// the camera.
					if( !androidRestrictionsSet &&
						policy.setCameraState(cameraAllowed)) {
						FileLogger.logDebug("Allow camera set to " + cameraAllowed);
					}
	
					if(policy.allowWiFi(wifiAllowed)) {
						FileLogger.logDebug("Allow wifi set to " + wifiAllowed);
					}
					
					if(policy.allowBluetooth(bluetoothAllowed)){
						FileLogger.logDebug("Allow BT set to " + bluetoothAllowed);
					}
				}
				
			}
			catch (NoSuchMethodError ex){
				FileLogger.logWarn("Missing is admin active " + ex);						
			}
			catch (Exception ex) {
				FileLogger.logWarn("Cannot set the restrictions with Samsung API " + ex);
			}
		}
	}
	
	/**
	 * Each field is updated only when its admin check passes. Otherwise it keeps its previous
	 * value, which starts as true. Errors are only logged.
	 */
	public final void loadRestrictions(Context applicationContext) {


		// On API level 15 and above, use DevicePolicyManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			try {
				ComponentName adminName = PreferenceStore.getAdminComponent();
				DevicePolicyManager devicePolicyManager =
						(DevicePolicyManager) JunosApplication.getInstance().getSystemService(
								Context.DEVICE_POLICY_SERVICE);
				if (devicePolicyManager.isAdminActive(adminName)) {
					// A null admin asks whether any active admin has disabled the camera.
					this.cameraEnabled = !devicePolicyManager.getCameraDisabled(null);
				}

			}
			catch (Exception ex) {
				FileLogger.logWarn("Cannot get the camera restriction status for android" + ex);
			}
		}

		// For devices having Samsung Enterprise support
		if(DeviceUtils.isSamsungApiAvailable(238)) {	
			try {
				EnterpriseDeviceManager edm = new EnterpriseDeviceManager(applicationContext);

				if(edm.isAdminActive(PreferenceStore.getAdminComponent())) {
					RestrictionPolicy policy = edm.getRestrictionPolicy();
	
					// Wi-Fi and Bluetooth state come only from the Samsung API. Without it, these
					// fields stay true.
					this.wifiEnabled = policy.isWiFiEnabled(true);
					this.bluetoothEnabled = policy.isBluetoothEnabled(true);
					if (this.cameraEnabled) // if already disabled, do not enable the camera
						this.cameraEnabled = policy.isCameraEnabled(true);
				}
			}
			catch (Exception ex){
				FileLogger.logWarn("Cannot get the camera restriction status for Samsung" + ex);
			}
		}
	}

}
