/*
 * Kinds of device identifier; their ordinals key the attribute map.
 */
package com.zalrefen.otp.platform.device;

public enum DeviceIdType {
    DEVID_UNSET,
    DEVID_IMEI,
    DEVID_MAC
}
