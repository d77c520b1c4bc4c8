/*
 * Stand-in for the device vendor's container SDK manager: a host without the container reports no
 * SDK version.
 */
package com.sec.enterprise.knox;

public class EnterpriseKnoxManager {

    public enum EnterpriseKnoxSdkVersion {
        KNOX_ENTERPRISE_SDK_VERSION_NONE
    }

    private static final EnterpriseKnoxManager INSTANCE = new EnterpriseKnoxManager();

    public static EnterpriseKnoxManager getInstance() {
        return INSTANCE;
    }

    public EnterpriseKnoxSdkVersion getVersion() {
        return EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_NONE;
    }
}
