package net.jalnero.junos.pulse.android.util;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.jalnero.junos.pulse.android.mdm.wifi.WifiNetworkEntry;
import net.jalnero.junos.pulse.android.mdm.wifi.WifiSettings;

/**
 * The Wi-Fi helpers of the policy manager: SSID quoting, the networks configured on the device
 * (found by SSID), and the priorities of the managed ones.
 */
public final class TextUtil {

    private static WifiManager wifiManager;

    private TextUtil() {
    }

    /** The manager the other calls work on. */
    public static void prepareWifi(WifiManager manager) {
        wifiManager = manager;
    }

    /** The SSID in the double quotes the platform keeps it in. */
    public static String quote(String text) {
        return "\"" + text + "\"";
    }

    /** The SSID without the platform's double quotes. */
    public static String decodeSsid(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** True for a network that this app put on the device. */
    public static boolean isManagedSsid(String ssid) {
        return WifiSettings.getManagedNetworks().contains(ssid);
    }

    /** True where a network with this SSID is configured on the device. */
    public static boolean hasValue(String ssid) {
        return find(ssid) != null;
    }

    /** Adds the entry's network; its config takes the new network id. */
    public static boolean addNetwork(WifiNetworkEntry entry) {
        entry.config.networkId = wifiManager.addNetwork(entry.config);
        return entry.config.networkId != -1;
    }

    /** Replaces the configured network of the same SSID with the entry's settings. */
    public static boolean updateNetwork(WifiNetworkEntry entry) {
        WifiConfiguration existing = find(entry.name);
        if (existing == null) {
            return false;
        }
        entry.config.networkId = existing.networkId;
        return wifiManager.updateNetwork(entry.config) != -1;
    }

    /** Removes the configured network of the entry's SSID. */
    public static boolean removeEntry(WifiNetworkEntry entry) {
        WifiConfiguration existing = find(entry.name);
        return existing != null && wifiManager.removeNetwork(existing.networkId);
    }

    /**
     * Renumbers the policy's priorities 1, 2, 3 … in their order (ties by name), so that the order
     * the policy gives is kept with no gaps.
     */
    public static void sortPriorities(HashMap networks) {
        List<WifiNetworkEntry> entries = new ArrayList<WifiNetworkEntry>(networks.values());
        Collections.sort(entries, new Comparator<WifiNetworkEntry>() {
            public int compare(WifiNetworkEntry a, WifiNetworkEntry b) {
                if (a.config.priority != b.config.priority) {
                    return a.config.priority < b.config.priority ? -1 : 1;
                }
                return a.name.compareTo(b.name);
            }
        });
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).config.priority = i + 1;
        }
    }

    /** Gives each network configured on the device the priority of its policy entry. */
    public static void assignPriorities(HashMap networks) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        for (WifiConfiguration config : configs) {
            WifiNetworkEntry entry = (WifiNetworkEntry) networks.get(decodeSsid(config.SSID));
            if (entry != null && config.priority != entry.config.priority) {
                config.priority = entry.config.priority;
                wifiManager.updateNetwork(config);
            }
        }
    }

    private static WifiConfiguration find(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (decodeSsid(config.SSID).equals(ssid)) {
                    return config;
                }
            }
        }
        return null;
    }
}
