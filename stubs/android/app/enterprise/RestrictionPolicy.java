/*
 * Stand-in for the vendor enterprise SDK's restriction policy: keeps the states it is given.
 */
package android.app.enterprise;

public class RestrictionPolicy {

    private boolean camera = true;
    private boolean wifi = true;
    private boolean bluetooth = true;
    private boolean usbDebugging = true;

    public boolean setCameraState(boolean enable) {
        camera = enable;
        return true;
    }

    public boolean allowWiFi(boolean allow) {
        wifi = allow;
        return true;
    }

    public boolean allowBluetooth(boolean allow) {
        bluetooth = allow;
        return true;
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        usbDebugging = enable;
        return true;
    }

    public boolean isCameraEnabled(boolean showMsg) {
        return camera;
    }

    public boolean isWiFiEnabled(boolean showMsg) {
        return wifi;
    }

    public boolean isBluetoothEnabled(boolean showMsg) {
        return bluetooth;
    }
}
