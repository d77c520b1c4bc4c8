/*
 * Finds the proxy to use for a host and decides, with the result cached per process, whether the
 * KNOX VPN is usable. findProxySetting tries five sources in turn and returns the first acceptable
 * host:port, using isValidProxy to vet most of them and getFieldValue to read private webkit
 * fields; any exception yields null. isKnoxVpnSupported stores its answer in knoxVpnState, which
 * getKnoxVpnState exposes, and in the forced state it consults the hasPerAppVpn preference on each
 * call. isIpv6Address is a standalone character check.
 */
package net.jalnero.junos.pulse.android.util;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;

public final class NetUtil {

    /**
     * Values of knoxVpnState: STATE_UNKNOWN means isKnoxVpnSupported has not decided yet, and
     * STATE_FORCED is the only state that is re-evaluated on later calls.
     */
    public static final int STATE_UNKNOWN     =  0;
    public static final int STATE_SUPPORTED   =  1;
    public static final int STATE_UNSUPPORTED = -1;
    public static final int STATE_FORCED      = -2;
    private static final String LOG_TAG = "PulseUtil";

    /**
     * volatile so that a state written on one thread is seen by others; only isKnoxVpnSupported
     * writes it.
     */
    private static volatile int knoxVpnState = STATE_UNKNOWN;

    public static int getKnoxVpnState() {
        return knoxVpnState;
    }

    /**
     * Makes the field readable for a single get and then restores its accessibility flag; a null
     * parentObject reads a static field.
     */
    private static Object getFieldValue(Field field, Object parentObject) throws IllegalAccessException {
        Object value = null;
        boolean origState = field.isAccessible();
        field.setAccessible(true);
        value = field.get(parentObject);
        field.setAccessible(origState);
        return value;
    }

    /**
     * Returns the proxy as host:port, or null when no source yields one or any step throws.
     */
    public static String findProxySetting(String host) {
        String proxy = null;
        try {

            // First source: the HTTP_PROXY system setting, taken only if isValidProxy accepts it.
            String cr_proxy = Settings.Secure.getString(
                    JunosApplication.getInstance().getContentResolver(), Settings.Secure.HTTP_PROXY);
            // last candidate found, checked again before falling back to the default proxy
            String phost = cr_proxy;
            if (!TextUtils.isEmpty(cr_proxy)) {
                if (isValidProxy(cr_proxy)) {
                    proxy = cr_proxy;
                    AppLog.logDebug(
                            "getProxySetting - Settings.Secure.HTTP_PROXY returned: " + proxy);
                    return new String(proxy);
                } else {
                    AppLog.logDebug(
                            "getProxySetting - Settings.Secure.HTTP_PROXY returned invalid proxy: "
                            + cr_proxy);
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append("https://");
            sb.append(host);

            // get a list of proxies
            ProxySelector psel = ProxySelector.getDefault();
            URI uri = new URI(sb.toString());
            List<Proxy> proxies = psel.select(uri);

            // by default return the first in the list
            if (proxies.size() > 0) {
                // java.net.Proxy's text is the type, then " @ ", then the address, so only the
                // part after '@' is kept; a DIRECT entry contains no ':' and fails isValidProxy.
                phost = proxies.get(0).toString();
                int index = phost.indexOf('@');
                if (index >= 0) {
                    phost = phost.substring(index + 1);
                }
                if (isValidProxy(phost)) {
                    proxy = phost;
                    AppLog.logDebug("getProxySetting - ProxySelector returned: " + proxy);
                    return new String(proxy);
                } else {
                    AppLog.logDebug(
                            "getProxySetting - ProxySelector returned invalid proxy: " + phost);
                }
            }
            // Third source: the http.proxyHost and http.proxyPort system properties, used only
            // when both are set, joined as host:port.
            String sysHost = System.getProperty("http.proxyHost");
            String pport = System.getProperty("http.proxyPort");

            if (!TextUtils.isEmpty(sysHost) && !TextUtils.isEmpty(pport)) {
                sb = new StringBuilder();
                sb.append(sysHost);
                sb.append(":");
                sb.append(pport);
                phost = sb.toString();
                if (isValidProxy(phost)) {
                    proxy = phost;
                    AppLog.logDebug("getProxySetting - System.getProperty returned: " + proxy);
                    return new String(proxy);
                } else {
                    AppLog.logDebug(
                            "getProxySetting - System.getProperty returned invalid: "
                            + phost);
                }
            }

            // Fourth source: the platform default proxy, taken when its port lies in 1..65535;
            // this text is returned without going through isValidProxy.
            String defaultHost = android.net.Proxy.getDefaultHost();
            int pport1 = android.net.Proxy.getDefaultPort();
            if (!TextUtils.isEmpty(phost) && pport1 > 0 && pport1 < 65536) {
                sb = new StringBuilder();
                sb.append(defaultHost);
                sb.append(":");
                sb.append(pport1);
                String defaultProxy = sb.toString();
                int index = defaultProxy.indexOf('@');
                if (index >= 0) {
                    defaultProxy = defaultProxy.substring(index + 1);
                }
                proxy = defaultProxy;
                AppLog.logDebug(
                        "getProxySetting -  getDefaultHost/getDefaultPort returned: " + proxy);
                return new String(proxy);
            }

            // Last source: reflection into the webkit request queue's mProxyHost. A missing class
            // or field throws, and the catch below turns that into a null result.
            Class webViewNetwork = Class.forName("android.webkit.Network");
            if (null == webViewNetwork) {
                AppLog.logDebug("getProxySetting - Class android.webkit.Network is null");
                return null;
            }
            Field staticNetworkField = webViewNetwork.getDeclaredField("sNetwork");
            if (null == staticNetworkField) {
                AppLog.logDebug("getProxySetting - getDeclaredField failed for sNetwork");
                return null;
            }
            Object staticNetworkFieldObject = getFieldValue(staticNetworkField, null);
            if (null == staticNetworkFieldObject) {
                AppLog.logDebug("getProxySetting - retrieveFieldObject failed for sNetwork");
                return null;
            }
            Field requestQueueField = webViewNetwork.getDeclaredField("mRequestQueue");
            if (null == requestQueueField) {
                AppLog.logDebug("getProxySetting - getDeclaredField failed for mRequestQueue");
                return null;
            }
            Object requestQueueFieldObject = getFieldValue(requestQueueField,
                    staticNetworkFieldObject);
            if (null == requestQueueFieldObject) {
                AppLog.logDebug("getProxySetting - retrieveFieldObject failed for rqField");
                return null;
            }

            Class requestQueueClass = Class.forName("android.net.http.RequestQueue");
            if (null == requestQueueClass) {
                AppLog.logDebug("getProxySetting - retrieveFieldObject failed for rqField");
                return null;
            }
            Field proxyHostField = requestQueueClass.getDeclaredField("mProxyHost");
            if (null == proxyHostField) {
                AppLog.logDebug("getProxySetting - getDeclaredField failed for mProxyHost");
                return null;
            }
            Object javaValue = getFieldValue(proxyHostField, requestQueueFieldObject);
            if (null == javaValue) {
                AppLog.logDebug("getProxySetting - retrieveFieldObject failed for phField");
                return null;
            } else {
                phost = javaValue.toString();
                if (!TextUtils.isEmpty(phost)) {
                    int index = phost.indexOf("://");
                    if (index >= 0) {
                        index += "://".length();
                        proxy = phost.substring(index);
                        AppLog.logDebug(
                                "getProxySetting - Java Reflection returning: " + proxy);
                        return new String(proxy);
                    }
                    AppLog.logDebug(
                            "getProxySetting - Java Reflection returning invalid proxy: " + phost);
                }
            }

        } catch (Exception ex) {
            proxy = null;
            AppLog.logError2("getProxySetting: " + ex);
        }

        return proxy;
    }

    /**
     * Answers from the cached state where it can. Otherwise it reads the KNOX SDK version name,
     * strips the KNOX_ENTERPRISE_SDK_VERSION_ prefix and compares the numeric parts with 1_1_0.
     * Any case it cannot decide, including a missing SDK or a non-numeric part, caches
     * STATE_UNSUPPORTED.
     */
    public static boolean isKnoxVpnSupported() {
        if (knoxVpnState == STATE_UNSUPPORTED) {
            //already set to false
            return false;
        }

        if (knoxVpnState == STATE_SUPPORTED) {
            //was true already, don't make unnecessary calls
            return true;
        }

        // Only a hasPerAppVpn value of exactly "true" enables KNOX here, and that result is cached
        // as supported. Otherwise false is returned and the state stays forced, so the preference
        // is checked again on the next call.
        if (knoxVpnState == STATE_FORCED) {
            //KNOX VPN is only used when the preference forces it
            String knoxVPN = PreferenceStore.getStringPref("hasPerAppVpn");
            if (!TextUtils.isEmpty(knoxVPN) && knoxVPN.equals("true")) {
                AppLog.logDebug("forcing KNOX VPN");
                knoxVpnState = STATE_SUPPORTED;
                return true;
            }
            return false;
        }

        boolean supported = false;
        try {
            EnterpriseKnoxManager eKM = EnterpriseKnoxManager.getInstance();
            if (eKM != null) {
                EnterpriseKnoxManager.EnterpriseKnoxSdkVersion eKMVersion = eKM.getVersion();
                String versionStr = null;
                if (eKMVersion != null) {
                    versionStr = eKMVersion.toString();
                }
                String devModel = Build.MODEL;

                if (!TextUtils.isEmpty(versionStr) && versionStr.startsWith("KNOX_ENTERPRISE_SDK_VERSION_")) {
                    versionStr = versionStr.substring("KNOX_ENTERPRISE_SDK_VERSION_".length());
                    String osVer = android.os.Build.VERSION.RELEASE;
                    AppLog.logDebug("KNOX versionStr="+versionStr+" OSVer="+osVer+" devModel="+devModel);

                    // KNOX SDK 1_2_0 is only forced on OS version 4.4.2
                    if (versionStr.equals("1_2_0")) {
                        if (!TextUtils.isEmpty(osVer) && osVer.equals("4.4.2")) {
                            // Forced is cached even when this call returns false, so later calls
                            // take the forced branch above.
                            knoxVpnState = STATE_FORCED; //set STATE to forced
                            String knoxVPN = PreferenceStore.getStringPref("hasPerAppVpn");
                            if (!TextUtils.isEmpty(knoxVPN) && knoxVPN.equals("true")) {
                                AppLog.logDebug("forcing KNOX VPN");
                                return true;
                            } else {
                                AppLog.logDebug("isKnoxVpnSupported false");
                                return false;
                            }
                        } else {
                            knoxVpnState = STATE_SUPPORTED; //set STATE to enabled
                            AppLog.logDebug("isKnoxVpnSupported true");
                            return true;
                        }
                    }

                    // Compares the parts one at a time and stops at the first difference.
                    // Examples: 2_0 gives 2 > 1, supported; 1_0_5 gives 0 < 1 at the second part,
                    // unsupported; 1_1_0 matches all three parts, supported; 1_1 runs out after
                    // two parts, leaving n at 2, so it falls through to unsupported.
                    String[] parts = versionStr.split("_");
                    int[] expected = {1,1,0};
                    int n = 0;
                    while (n < 3 && n < parts.length) {
                        int knoxVersion = Integer.parseInt(parts[n]);
                        if(knoxVersion > expected[n]) {
                            //we are above the required KNOX SDK version
                            knoxVpnState = STATE_SUPPORTED; //set STATE to enabled
                            AppLog.logDebug("isKnoxVpnSupported true");
                            return true;
                        } else if (knoxVersion < expected[n]) {
                            //installed KNOX SDK is below the required version
                            knoxVpnState = STATE_UNSUPPORTED; //set STATE to disabled
                            AppLog.logDebug("isKnoxVpnSupported false");
                            return false;
                        }

                        n++;
                    }
                    //all three parts equal the required version
                    if (n == 3) {
                        knoxVpnState = STATE_SUPPORTED; //set STATE to enabled
                        AppLog.logDebug("isKnoxVpnSupported true");
                        return true;
                    }
                }
            }
        }
        catch (NoClassDefFoundError e) {
            //this can happen when the Knox SDK is not available
            AppLog.logDebug("NoClassDefFoundError: " + e);
        }
        catch (Exception e) {
            AppLog.logDebug("isKnoxVpnSupported exception: " + e);
        }

        knoxVpnState = STATE_UNSUPPORTED; //set STATE to disabled
        AppLog.logDebug("isKnoxVpnSupported false");
        // supported is still false here, so this path always returns false, in line with the state
        // just cached.
        return supported;
    }

    public static boolean isIpv6Address(String host) {
        int i;
        boolean supported = false;
        char ch;
        int colonCount=0;
        for (i = 0; i < host.length(); i++) {
            ch = host.charAt(i);
            if (   (ch >= '0' && ch <= '9')
                    || (ch >= 'a' && ch <= 'f')
                    || (ch >= 'A' && ch <= 'F')) {
                continue;
            }
            else {
                if (ch == ':') {
                    colonCount++;
                } else {
                    // no need to check for more, break
                    break;
                }
            }
        }

        if (i == host.length() && colonCount >= 2) { // check if we matched on an ipv6 address
            supported = true;
        }
        return supported;
    }

    private static boolean isValidProxy(String proxy) {
        if (proxy.contains(":")) {
            String[] arr = proxy.split(":");
            if (arr.length != 2) {
                return false;
            }
            int port = 0;
            try {
                port = Integer.parseInt(arr[1]);
            } catch (Exception e) {
                AppLog.logDebug("isValidProxy exception: " + e);
            }
            if (port <= 0 || port >= 65536) {
                return false;
            }
            return true;
        }
        return false;
    }
}
