/*
 * Holds the element names, namespace, PRF identifier and version string used in the protocol
 * messages. The fields are public static but not final, so any code can reassign them.
 */
package com.pridarix.norvarix.protocol.crypto;

public final class NorvaRixConstants {

    public static String triggerName = "CT-KIPTrigger";
    public static String initializationTriggerName = "InitializationTrigger";
    public static String tokenPlatformInfoName = "TokenPlatformInfo";
    public static String serverContextInfoName = "ServerContextInfo";
    public static String clientContextInfoName = "ClientContextInfo";
    public static String namespace = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/12/ct-kip#";
    public static String prfAesUri = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/12/ct-kip#ct-kip-prf-aes";
    public static String version = "1.0";
}
