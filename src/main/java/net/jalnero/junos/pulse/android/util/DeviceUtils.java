/*
 * Gathers device, telephony, battery and network facts, builds the XML fragments the client sends
 * to its server, signs and checks messages with HMAC-SHA1, and manages private log, location,
 * image and detection files. The private constructor blocks instances and every method is static,
 * so callers meet through the shared PreferenceStore values rather than through state held here.
 * Several methods call PreferenceStore.initialize(context) before reading it, while others rely on
 * an earlier caller having done so. The one mutable field is the lazily filled list of event codes
 * that matchEventCode tries in turn. Logging goes through FileLogger, and many failures are
 * swallowed and reported as null, false, -1 or an empty string instead of being thrown.
 */
package net.jalnero.junos.pulse.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.hc.androidimc.DeviceStateHelper;
import net.jalnero.junos.pulse.android.receiver.PulseReceiver;
import net.jalnero.junos.pulse.android.scan2.RuleRecord;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.http.SoapClient;
import net.jalnero.junos.pulse.android.ui.GenericPopupActivity;
import net.jalnero.junos.pulse.android.ui.LogsActivity;
import net.jalnero.junos.pulse.android.ui.UpsellWebActivity;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class contains all common utility functions used by client.
 */
public final class DeviceUtils {

    public static final String FILE_DB_DUMP = "db.txt";
    public static final String FILE_ACTIVITY_LOG = "JunosPulseActivityLog.txt";
    public static final String FILE_AUTO_REMOVE = "AutoRemove.txt";
    /**
     * logEvent appends event elements to the MSG file and buildControlLog reads both of these
     * files back; getControlLogSize adds up their sizes and clearControlLogs truncates both.
     */
    public static final String CONTROL_LOG_MSG = "ControlLog_MSG";
    public static final String CONTROL_LOG_GSM = "ControlLog_GSM";
    public static final String CONTACT_LOG = "ContactLog";
    /**
     * writeInstalledAppsLog replaces this private file with the installed-application log document
     * on each call.
     */
    public static final String APPLICATION_LOG = "ApplicationLog";
    public static final String BACKUP_FILE = "BackupFile";
    public static final String RESTORE_FILE = "RestoreFile";
    public static final String APP_UPDATE_FILE = "AppUpdate.apk";
    /**
     * These three names go to Context.getDir, which gives private directories: saveLocation writes
     * to gps, saveImageLog to img and saveVirusDetections to av, and the list methods near the end
     * read them back.
     */
    public static final String DIR_GPS = "gps";
    public static final String DIR_IMG = "img";
    public static final String DIR_AV = "av";
    /**
     * Used as a plain subfolder of the private files folder, not through getDir; exportLogs copies
     * the AV logs out of it.
     */
    public static final String DIR_AV_LOGS = "av_logs";
    public static final String PATH_SDCARD = "/sdcard";
    public static final String PATH_EXT_SD_CARD = "/mnt/extSdCard";
    public static final String PATH_EXTERNAL_SD = "/mnt/sdcard/external_sd";

    // Service action codes
    public static final int SERVICE_ACTION_0 = 0;
    public static final int SERVICE_ACTION_1 = 1;
    /**
     * getActionLabel maps only the codes with descriptive names, such as this one, to string
     * resources; the codes named only by number fall through to an empty label.
     */
    public static final int SERVICE_ACTION_UPDATE_SIG = 2;
    public static final int SERVICE_ACTION_3 = 3;
    public static final int SERVICE_ACTION_REGISTER = 4;
    public static final int SERVICE_ACTION_5 = 5;
    public static final int SERVICE_ACTION_6 = 6;
    public static final int SERVICE_ACTION_VERIFY_PHONE = 7;
    public static final int SERVICE_ACTION_VALIDATE_PHONE = 8;
    public static final int SERVICE_ACTION_9 = 9;
    public static final int SERVICE_ACTION_SEND_LOCATION = 10;
    public static final int SERVICE_ACTION_11 = 11;
    public static final int SERVICE_ACTION_UPDATE_SETTINGS = 12;
    public static final int SERVICE_ACTION_13 = 13;
    public static final int SERVICE_ACTION_14 = 14;
    public static final int SERVICE_ACTION_SEND_BACKUP_FILE = 15;
    public static final int SERVICE_ACTION_RECEIVE_RESTORE_FILE = 16;
    /**
     * updateSimStatus passes this code to SoapClient when a SIM update is pending.
     */
    public static final int SERVICE_ACTION_UPDATE_SIM = 17;
    public static final int SERVICE_ACTION_18 = 18;
    public static final int SERVICE_ACTION_19 = 19;
    public static final int SERVICE_ACTION_SEND_APP_LOG = 20;
    public static final int SERVICE_ACTION_SEND_CONTACT_LOG = 21;
    public static final int SERVICE_ACTION_SEND_LOGS = 22;
    public static final int SERVICE_ACTION_SEND_VIRUS_REPORT = 23;
    public static final int SERVICE_ACTION_24 = 24;
    public static final int SERVICE_ACTION_25 = 25;
    public static final int SERVICE_ACTION_SEND_IMAGE = 26;
    public static final int SERVICE_ACTION_SEND_FEEDBACK = 27;
    public static final int SERVICE_ACTION_28 = 28;
    public static final int SERVICE_ACTION_29 = 29;
    public static final int SERVICE_ACTION_30 = 30;
    public static final int SERVICE_ACTION_31 = 31;
    public static final int SERVICE_ACTION_32 = 32;
    public static final int SERVICE_ACTION_33 = 33;
    public static final int SERVICE_ACTION_UPDATE_MALWARE_SIG = 34;
    public static final int SERVICE_ACTION_35 = 35;
    public static final int SERVICE_ACTION_36 = 36;
    public static final int SERVICE_ACTION_37 = 37;
    public static final int SERVICE_ACTION_38 = 38;
    public static final int SERVICE_ACTION_39 = 39;
    public static final int SERVICE_ACTION_40 = 40;
    public static final int SERVICE_ACTION_41 = 41;
    public static final int SERVICE_ACTION_42 = 42;
    public static final int SERVICE_ACTION_43 = 43;
    public static final int SERVICE_ACTION_44 = 44;
    public static final int SERVICE_ACTION_45 = 45;
    public static final int SERVICE_ACTION_46 = 46;
    public static final int SERVICE_ACTION_47 = 47;
    public static final int SERVICE_ACTION_48 = 48;
    public static final int SERVICE_ACTION_49 = 49;
    public static final int SERVICE_ACTION_50 = 50;
    public static final int SERVICE_ACTION_51 = 51;
    public static final int SERVICE_ACTION_52 = 52;
    public static final int SERVICE_ACTION_53 = 53;
    public static final int SERVICE_ACTION_54 = 54;
    public static final int SERVICE_ACTION_55 = 55;
    public static final int SERVICE_ACTION_56 = 56;
    public static final int SERVICE_ACTION_57 = 57;
    public static final int SERVICE_ACTION_58 = 58;

    // Event codes
    public static final int AV_BACKGROUND_SCAN = 99;
    /**
     * AV_BACKGROUND_SCAN above is left out of eventCodes; every other code in this block from 100
     * through 731, plus RULE_ALL, is loaded and tried by matchEventCode in the order
     * loadEventCodes adds them, not in numeric order.
     */
    public static final int AV_FSSCAN_PROGRESS = 100;
    public static final int FEATURE_APPLICATION = 200;
    public static final int RULE_SYSTEM = 300;
    public static final int SYSTEM_HEURISTICSCHECK = 301;
    public static final int RULE_FEEDBACK = 400;
    public static final int RULE_FEEDBACK_ALL = 401;
    public static final int RULE_COMPLIANCE_ENFORCEMENT = 500;
    public static final int RULE_COMPLIANCE_TAG_ONLY_ENABLE = 501;
    public static final int RULE_COMPLIANCE_TAG_ONLY_DISABLE = 502;
    public static final int RULE_COMPLIANCE_STATUS_CHECK = 504;
    public static final int RULE_COMPLIANCE_LAPTOPSTATUS = 503;
    public static final int RULE_UPDATE_AV = 600;
    public static final int RULE_UPDATE_AV_FAILURE = 601;
    public static final int RULE_UPDATE_AV_SUCCESS = 602;
    public static final int RULE_OTHER = 999;
    public static final int RULE_ALERT = 700;
    public static final int RULE_ALERT_FAILURE = 701;
    public static final int RULE_ALERT_SUCCESS = 702;
    public static final int RULE_THROTTLER_BANDWIDTH = 703;
    public static final int RULE_THROTTLER_WEBPAGE = 704;
    public static final int RULE_THROTTLER_BANDWIDTH_FAILURE = 705;
    public static final int RULE_THROTTLER_WEBPAGE_FAILURE = 706;
    public static final int RULE_REMOTE_LOG_FAILURE = 707;
    public static final int RULE_UPDATE_AV_RETRY = 708;
    public static final int RULE_BROWSER_MODE = 720;
    /**
     * computeToken starts its signed message with the literal 711, the same number as this code.
     */
    public static final int RULE_REDIR = 711;
    public static final int RULE_PWNED_APP = 730;
    public static final int RULE_PWNED_DOWNLOAD = 731;
    /**
     * matchEventCode also returns -1 when nothing matches, so a caller gets the same value for a
     * match on this code and for no match at all.
     */
    public static final int RULE_ALL = -1;

    public static final int FIRST_TIME_OFFSET = 0;
    public static final int RULE_FIRST_TIME = 1;
    public static final int RULE_FIRST_TIME_FAILURE = 2;
    public static final int RULE_FIRST_PHONE_VERIFICATION = 32;

    public static final int BACKUP = 0;
    public static final int RAPID_HECK_LOCK = 1;
    public static final int RAPID_HECK_WIPE = 2;
    public static final int POLICY_BACKUP = 3;
    public static final int POLICY_RESTORE = 4;

    /**
     * buildAppSettingsIntent uses this and FIELD_APPLICATION_SETTINGS as two extra keys that both
     * carry the package name on older platforms, and the scheme below to build a package URI on
     * newer ones.
     */
    public static final String ACTION_APPLICATION_SETTINGS = "com.android.settings.ApplicationPkgName";
    public static final String FIELD_APPLICATION_SETTINGS = "pkg";
    public static final String DATA_SCHEME_APPLICATION_SETTINGS = "package";

    public static final int CONDITION_AT_RUNNING = 0;
    public static final int CONDITION_AT_UPDATE = 1;

    /**
     * getSettingEntries reads the source-0 resource labels at these three positions, so the
     * resource array has to keep daily, weekly and never at indexes 0, 1 and 2.
     */
    public static final int SCAN_DAILY = 0;
    public static final int SCAN_WEEKLY = 1;
    public static final int SCAN_NEVER = 2;
    public static final int SCAN_INDEX_3 = 3;
    public static final int SCAN_INDEX_4 = 4;

    /* SAMSUNG information events
     * 234 -- Samsung application policy supported information
     * 235 -- Samsung restriction policy supported information
     * 236 -- Samsung security policy supported information
     * 237 -- Samsung password policy supported information
     * 238 -- Samsung restriction flag supported information
     * 239 -- Samsung exchange account policy supported information
     */
    public static final int SMG_API_APPLICATION_POLICY = 234;
    /**
     * The policy-availability check maps each of these codes to a class lookup; the restriction
     * policy and restriction flag codes share the same class, and any code outside this set counts
     * as unavailable.
     */
    public static final int SMG_API_RESTRICTION_POLICY = 235;
    public static final int SMG_API_SECURITY_POLICY = 236;
    public static final int SMG_API_PASSWORD_POLICY = 237;
    public static final int SMG_API_RESTRICTION_FLAG = 238;
    public static final int SMG_API_EXCHANGE_ACCOUNT_POLICY = 239;

    /**
     * Shared by matchEventCode, verifyHmacCode, hmacString, computeToken, hmacHash and
     * generateRandomKey, so changing it changes signing, verification and key generation together
     * and breaks agreement with any peer still using the old algorithm.
     */
    private static final String HMAC_ALGORITHM = "HmacSHA1";

    private static final int DAYS_PER_MONTH = 30;

    /**
     * Raw list of boxed Integer codes, filled on the first matchEventCode call by loadEventCodes;
     * nothing in the shown code removes entries, so it is built once per process.
     */
    private static ArrayList eventCodes = new ArrayList();

    /**
     * Private so the class can only be used through its static members.
     */
    private DeviceUtils () {
        // Should not create any instance
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * intent without leaving a registration behind, so nothing needs unregistering. The percentage
     * is level divided by scale times 100; for level 45 and scale 200 the result is 22.5. The
     * result is -1 when no intent is available or either extra is missing.
     */
    public static double getBatteryLevel(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        double batteryPct = -1;
        if (intent != null) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // scale is held as a double so level / scale below is floating-point division; with
            // both as int, 45 / 200 would give 0 and every reading below full would come out as 0
            // percent.
            double scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Both extras default to -1 when absent, so this check keeps -1 as the answer for
            // missing data and also prevents a division by a zero scale.
            if (level >= 0 && scale > 0) {
                batteryPct = level / scale;
                batteryPct *= 100.0;
            }
        }
        return batteryPct;
    }

    /**
     * Removes the device admin if the license has expired.
     */
    public static void deactivateAdmin(Context context) {
        // checkLicense runs first and has side effects of its own: it rewrites the enabled flag,
        // adds or removes notifications and may broadcast a status, even when the SDK check then
        // fails. Admin removal needs both an expired license and platform level 8 or newer.
        if (!checkLicense(context) && isSupportedSdk()) {
            // only handle Android API versions 8 and higher
            ComponentName adminComponent= PreferenceStore.getAdminComponent();
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // removeActiveAdmin is called only for a component that is currently active, so a
            // device where the admin was never granted is left alone.
            if (dpm.isAdminActive(adminComponent)) {
                dpm.removeActiveAdmin(adminComponent);
            }
        }
    }

    public static void openUpsellPage(Context context) {
        // The store is initialized before the UUID is read; the UUID replaces the _UUID_ token in
        // the configured URL only when one is stored, otherwise the URL keeps the token text as
        // written in the resource.
        PreferenceStore.initialize(context);
        String upsellUrl = context.getString(R.string.minimal_custom_url);
        if (!TextUtils.isEmpty(PreferenceStore.getDeviceUuid())) {
            upsellUrl = upsellUrl.replace("_UUID_", PreferenceStore.getDeviceUuid());
        }
        if (DeviceUtils.isNetworkConnected(context)) {
            Intent intent;
            Resources res = context.getResources();
            // A boolean resource picks between the app's own web activity, which receives the URL
            // and a header text as extras and is started in a new task, and a plain ACTION_VIEW
            // intent that any installed browser may handle.
            if (res.getBoolean(R.bool.use_web_view_for_custom_url)) {
                intent = new Intent(context, UpsellWebActivity.class);
                intent.putExtra("upsellUrl", upsellUrl);
                intent.putExtra("headerText", context.getString(R.string.feature_upsell_webpage_header));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upsellUrl));
            }

            context.startActivity(intent);
            
        } else {
            // Show error popup
            String title;
            String message;
            title = context.getString(R.string.no_network_connection_title);
            message = context.getString(R.string.no_network_connection_message);

            // With no active connection the page is not opened; the generic popup activity shows
            // the localized no-network title and message instead, using the same extra keys as
            // showPopup.
            Intent intent = new Intent(context, GenericPopupActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            context.startActivity(intent);
        }
    }

    /**
     * Get the WIFI hardware MAC address.
     * @param context
     * @return MAC address of the adapter.
     */
    private static String getWifiMacAddress(Context context) {
        // Turns WiFi on only if it was off, reads the MAC from the connection info, then turns it
        // off again. wifiPreviouslyDisabled holds the result of setWifiEnabled(true), so the radio
        // is switched back off only when the enable request was accepted, and a refused request
        // leaves the state untouched. The MAC may still be null if the radio is not up yet when
        // getConnectionInfo runs.
        WifiManager wifiMan = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        boolean wifiPreviouslyDisabled = false;
        if (!wifiMan.isWifiEnabled()) {
            // Need to turn on the radio to get the MAC address.
            wifiPreviouslyDisabled = wifiMan.setWifiEnabled(true);
        }
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddr = wifiInf.getMacAddress();

        // If Wifi was off, need to restore that state.
        if (wifiPreviouslyDisabled) {
            wifiMan.setWifiEnabled(false);
        }
        return macAddr;
    }

    /**
     * Remove all SMS messages beginning with "SMOBILE:" from the device.
     * @param context
     * @return true if successfully deleted
     */
    private static boolean deleteSmsMessages(Context context) {
        Uri uri = Uri.parse("content://sms");
        // LIKE with a trailing % matches any body that starts with the prefix, whatever follows.
        // The selection is a fixed string, so no selection arguments are bound.
        String selectionString = "body LIKE 'SMOBILE:%'";
        int numDel = context.getContentResolver().delete(uri, selectionString, null);
        FileLogger.logDebug("SMSCleanup: " + numDel);
        // False covers both no matching message and rows that matched but were not deleted;
        // exceptions from the content resolver are not caught here and reach the caller, which
        // cleanupSms retries once.
        return numDel > 0;
    }
    
    /**
     * Helper method that calls PackageManager to fetch the application version
     * @param context
     * @return String app version
     */
    private static String getAppVersion(Context context) {
        // versionName may be null in the package info, so the version-name string resource is the
        // fallback; a lookup failure is logged and null is returned.
        String appVersion = null;
        try {
            PackageInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = appInfo.versionName;
            if (appVersion == null) {
                appVersion = context.getString(R.string.app_version_name);
            }
        } catch (Exception e) {
            FileLogger.logErrorWithThrowable("Failed to get the application version", e);
        }
        return appVersion;
    }
    
    /**
     * Determines if the phone is roaming.
     */
    private static boolean isRoaming(Context context) {
        // With no active network the device is treated as not roaming, so isRoamingAllowed answers
        // true in that case.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null ? ni.isRoaming() : false;
    }

    /**
     * Reads the database into a String.
     * @param context
     * @return String corresponding to the database contents.
     */
    private static String getDatabaseDump(Context context) {
        // The adapter is opened, the log query is turned into text by cursorToString, and the
        // cursor is closed before the database so the query results are released while the
        // connection is still open.
        JunosDbAdapter junosDb = new JunosDbAdapter(context);
        junosDb.open();
        Cursor curPing = junosDb.queryLogs();
        StringBuffer result = DeviceUtils.cursorToString(curPing);
        curPing.close();
        junosDb.close();
        return result.toString();
    }

    /**
     * Get the total size of all the ControlLog files after appending a new entry to one of them.
     * @param context
     * @param data
     * @param privFile
     * @return amount of bytes taken up by files.
     */
     public static int getControlLogSize(Context context, String data,
            String privFile) {
         // Appends data to privFile first, then sums the sizes of both control log files as
         // reported by available(), which on a freshly opened local file stream is the file
         // length. If the append throws, 0 is returned without measuring. A missing log counts as
         // 0, so with the MSG file at 1,200 bytes and no GSM file the result is 1,200.
         int logSize = 0;
         try {
            writePrivateFile(context, privFile, data, Context.MODE_APPEND);
        } catch (Exception e) {
            return logSize;
        }
    
        int outSize = 0;
        try {
            FileInputStream fd=  context.openFileInput(CONTROL_LOG_MSG);
            outSize = fd.available();
            fd.close();
        } catch (Exception ex) {
            outSize = 0;
        }
    
        int inSize = 0;
        try {
            FileInputStream fd= context.openFileInput(CONTROL_LOG_GSM);
            inSize = fd.available();
            fd.close();
        } catch (Exception ex) {
            inSize = 0;
        }
        logSize = outSize + inSize;
        return logSize;
    }

    /**
     * This method will determine which of the events produced the received hmac.
     * @param hmacReceived The hmac String that was received.
     * @param password The user's MDS password.
     * @param queryString Data that was used to generate the hmac string.
     * @param decoding Optional extra value included in the hmac.
     * @return event_code if there was a match, -1 otherwise.
     */
    public static int matchEventCode (String hmacReceived, String password, String queryString, String decoding) {
        // The candidate list is loaded on first use. For each code in list order the message
        // code:query:password is built, or code:query:password:decoding when decoding is
        // non-empty, signed with HMAC-SHA1 keyed by the password bytes, and compared with
        // hmacReceived. For code 300, query a=1, password pw and no decoding, the signed text is
        // 300:a=1:pw.
        if(eventCodes.isEmpty()) {
            loadEventCodes();
        }
        // The key spec is built before the try block, so a null password throws
        // NullPointerException and an empty one throws IllegalArgumentException from
        // SecretKeySpec; both reach the caller instead of producing -1.
        byte[] key = password.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_ALGORITHM);
        Mac mac;
        try {
            mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);
            
            // Go through all of the event codes; on an hmac match the current event code is returned.
            int size = eventCodes.size();
            for (int i = 0; i < size; i++) {
                String message;
                if (TextUtils.isEmpty(decoding)) {
                    message = String.format("%d:%s:%s", eventCodes.get(i), queryString, password);
                } else {
                    message = String.format("%d:%s:%s:%s", eventCodes.get(i), queryString, password, decoding);
                }
                // doFinal resets the Mac to its initialized state after each call, so the one
                // instance keyed once above can sign every candidate in the loop.
                byte[] rawHmac = mac.doFinal(message.getBytes());
                String result = DeviceUtils.toHexString(rawHmac);
                
                // The comparison is case-sensitive and toHexString emits lower-case digits only,
                // so a received digest in upper case never matches any code.
                if (result.equals(hmacReceived)) {
                    return (Integer) eventCodes.get(i);
                }
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (Exception e) {
        }
        // -1 stands for no matching code and for any failure inside the try, including an
        // unavailable algorithm.
        return -1;
    }

    /**
     * Builds one event element: the timestamp formatted in UTC, a from element for type 1 or a to
     * element for any other type, an always empty sub element and the content. For timestamp 0 the
     * time text is 1970-01-01 00:00:00. logEvent builds the same text inline.
     */
    private static String buildEventXml (long timestamp, int type, String destination, String content) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<event>");

        buffer.append("<time><![CDATA[");
        Date date = new Date(timestamp);
        SimpleDateFormat fmt = new SimpleDateFormat
        ("yyyy-MM-dd HH:mm:ss");
        // Without the UTC zone the formatter would use the device zone, and the same instant would
        // be written differently on devices set to different zones.
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        buffer.append(fmt.format(date));
        buffer.append("]]></time>");
        if (type == 1) {
            buffer.append("<from><![CDATA[" + destination + "]]></from>");
        } else {
            buffer.append("<to><![CDATA[" + destination + "]]></to>");
        }
        // Values go inside CDATA sections without escaping; a value that itself contains ]]> would
        // close its section early and change the element structure.
        buffer.append("<sub>" + "" + "</sub>");
        buffer.append("<con><![CDATA[" + content + "]]></con>");

        buffer.append("</event>");
        return new String(buffer);
    }
    
    /**
     * Returns the telephony device id as reported by the platform; buildHeaderXml turns a null
     * answer into an empty imei element.
     */
    public static String getImei(Context context) 
    {
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
   
    public static String getActionLabel(Context context, int action) {
    	String actionLabel;
    	
    	switch (action) {
    		case SERVICE_ACTION_UPDATE_SIG:
    			actionLabel = context.getString(R.string.vg_update_sig);
    			break;
    		case SERVICE_ACTION_REGISTER :
    			actionLabel = context.getString(R.string.lbl_acct_reg);
    			break;
    		// Both phone verification codes fall through to one shared label.
    		case SERVICE_ACTION_VERIFY_PHONE :
    		case SERVICE_ACTION_VALIDATE_PHONE :
    			actionLabel = context.getString(R.string.validate_phone);
    			break;
    		case SERVICE_ACTION_SEND_LOCATION:
    			actionLabel = context.getString(R.string.lbl_gps_location);
    			break;
    		case SERVICE_ACTION_UPDATE_SETTINGS:
    			actionLabel = context.getString(R.string.btn_update_settings_data);
    			break;
    		case SERVICE_ACTION_SEND_BACKUP_FILE:
    			actionLabel = context.getString(R.string.br_backup);
    			break;
    		case SERVICE_ACTION_RECEIVE_RESTORE_FILE:
    			actionLabel = context.getString(R.string.br_restore);
    			break;
    		case SERVICE_ACTION_UPDATE_SIM:
    			actionLabel = context.getString(R.string.lbl_update_sim);
    			break;
    		case SERVICE_ACTION_SEND_APP_LOG:
    			actionLabel = context.getString(R.string.lbl_app_log);
    			break;
    		case SERVICE_ACTION_SEND_CONTACT_LOG:
    			actionLabel = context.getString(R.string.lbl_contact_log);
    			break;
    		case SERVICE_ACTION_SEND_LOGS:
    			actionLabel = context.getString(R.string.lbl_mc_log);
    			break;
    		case SERVICE_ACTION_SEND_VIRUS_REPORT:
    			actionLabel = context.getString(R.string.lbl_report_virus);
    			break;
    		case SERVICE_ACTION_SEND_IMAGE:
    			actionLabel = context.getString(R.string.lbl_upload_image);
    			break;
    		case SERVICE_ACTION_SEND_FEEDBACK:
    			actionLabel = context.getString(R.string.lbl_send_feedback);
    			break;
    		case SERVICE_ACTION_UPDATE_MALWARE_SIG:
    		    actionLabel = context.getString(R.string.vg_update_malware_sig);
    			break;
    		default:
    			actionLabel = "";
    			break;
    	}
    	
    	return actionLabel;
    }
    
    /**
     * Main method for getting manifest file for an apk
     * 
     * @param context
     * @param pkgName
     * @param mode 
     * @return xml string if the method executes successfully; null otherwise. 
     */
    public static String getManifestXml(Context context, String pkgName, AttributeMode mode) {
        // Opens the compiled manifest of another installed package through that package's
        // Resources and rebuilds text from the parser events with writeXmlTree. mode decides
        // whether attributes are written raw, resolved through the package's resources, or left
        // out. An unknown package or an unreadable manifest asset gives null, while a parse error
        // part way still returns the text produced before it, since writeXmlTree swallows parse
        // failures.
        String output = null;
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(pkgName);
            String xmlPK = "AndroidManifest.xml";
            XmlResourceParser xml = res.getAssets().openXmlResourceParser(xmlPK);
            StringBuffer buffer = writeXmlTree(xml, res, mode);
            output = buffer.toString();
        } catch (PackageManager.NameNotFoundException nnfex) {
            output = null;
        } catch (IOException ioex) {
            output = null;
        }
        return output;
    }

    /**
     * Helper method to build device info xml
     * 
     * @param context
     *            context
     */
    public static String buildDeviceInfoXml(Context context,
            boolean isForTamper) {

        // Always writes the app version, platform name, signature capacity, both management
        // profile fields and a fixed HeuristicsEnabled of true. Most values sit inside CDATA, but
        // the two profile elements are written as plain text, so their stored values go in exactly
        // as they are.
        StringBuilder bufferContents = new StringBuilder();

        bufferContents.append("<deviceinfo>");
        bufferContents.append("<appversion><![CDATA[");
        bufferContents.append(context.getString(R.string.app_version_name));
        bufferContents.append("]]></appversion>");
        bufferContents.append("<ostype><![CDATA[");
        bufferContents.append(PreferenceStore.getPlatformName());
        bufferContents.append("]]></ostype>");
        bufferContents.append("<avsigcapacity><![CDATA[");
        bufferContents.append(PreferenceStore.getAvSigCapacity());
        bufferContents.append("]]></avsigcapacity>");
        bufferContents.append("<mdmProfileUUID>");
        bufferContents.append(PreferenceStore.getMdmProfileUuid());
        bufferContents.append("</mdmProfileUUID>");
        bufferContents.append("<mdmProfileVersion>");
        bufferContents.append(PreferenceStore.getMdmProfileVersion());
        bufferContents.append("</mdmProfileVersion>");
        bufferContents.append("<HeuristicsEnabled>true</HeuristicsEnabled>");

        // The tamper form adds engine and database versions, device identity, phone number, time
        // zone, country, registration URL, model and root status to the basic set.
        if (isForTamper) {
            bufferContents.append("<osversion><![CDATA[");
            bufferContents.append(PreferenceStore.getOsVersion());
            bufferContents.append("]]></osversion>");
            bufferContents.append("<avsigversion><![CDATA[");
            bufferContents.append(PreferenceStore.getVgDbVersion());
            bufferContents.append("]]></avsigversion>");
            bufferContents.append("<avengineversion><![CDATA[");
            bufferContents.append(PreferenceStore.getAvEngineVersion());
            bufferContents.append("]]></avengineversion>");
            bufferContents.append("<prohibitedversion><![CDATA[");
            bufferContents.append(PreferenceStore.getProhibitedDbVersion());
            bufferContents.append("]]></prohibitedversion>");
            bufferContents.append("<devicename><![CDATA[");
            bufferContents.append(PreferenceStore.getDeviceName());
            bufferContents.append("]]></devicename>");
            bufferContents.append("<devicebuild><![CDATA[");
            bufferContents.append(PreferenceStore.getOsVersionProperty());
            bufferContents.append("]]></devicebuild>");
            bufferContents.append("<malwareversion><![CDATA[");
            bufferContents.append(PreferenceStore.getMalwareDbVersion());
            bufferContents.append("]]></malwareversion>");
            bufferContents.append("<malwareengineversion><![CDATA[");
            bufferContents.append(PreferenceStore.getMalwareEngineVersion());
            bufferContents.append("]]></malwareengineversion>");
            bufferContents.append("<oem><![CDATA[");
            bufferContents.append(PreferenceStore.getBrand());
            bufferContents.append("]]></oem>");
            bufferContents.append("<appname><![CDATA[");
            bufferContents.append(context.getString(R.string.app_name));
            bufferContents.append("]]></appname>");
            bufferContents.append("<cctkversion><![CDATA[");
            bufferContents.append(context
                    .getString(R.string.toolkit_version_name));
            bufferContents.append("]]></cctkversion>");
            bufferContents.append("<msisdn><![CDATA[");
            // getMsisdn may read the line number fresh and store it under the subscriber id, so
            // building this XML can also write preferences.
            bufferContents.append(DeviceUtils.getMsisdn(context));
            bufferContents.append("]]></msisdn>");
            bufferContents.append("<tzone><![CDATA[");
            bufferContents.append(PreferenceStore.getTimeZoneOffset());
            bufferContents.append("]]></tzone>");
            bufferContents.append("<cccode><![CDATA[");
            bufferContents.append(PreferenceStore.getCountryCode());
            bufferContents.append("]]></cccode>");
            bufferContents.append("<disurl><![CDATA[");
            bufferContents.append(context
                    .getString(R.string.autoregister_url));
            bufferContents.append("]]></disurl>");
            bufferContents.append("<modelname><![CDATA[");
            bufferContents.append(PreferenceStore.getBuildDevice());
            bufferContents.append("]]></modelname>");
            bufferContents.append("<modelid><![CDATA[");
            bufferContents.append(PreferenceStore.getModel());
            bufferContents.append("]]></modelid>");
            bufferContents.append("<rooted>");
            bufferContents.append(DeviceStateHelper.isRooted());
            bufferContents.append("</rooted>");
        }

        bufferContents.append("</deviceinfo>");

        return bufferContents.toString();
    }

    /**
     * Reads the whole file into a buffer sized by available() in one read call and decodes it with
     * the platform default charset. An empty file gives an empty string; any exception, such as a
     * missing or unreadable file, gives null.
     */
    public static String readFileText(File file) {
        String value = null;
        try {
            FileInputStream fis = new FileInputStream(file);

            // For a local file available() is the number of bytes not yet read, which on a fresh
            // stream is the file length.
            int byteCount = fis.available();
            byte[] content = new byte[byteCount];
            fis.read(content);
            fis.close();
            value = new String(content);
        } catch (Exception ios) {
            // Do nothing; null is returned.
        }

        return value;
    }
    
    /**
     * Helper to wrap the base64 encoded device info
     */
    public static String encodeDeviceInfo(String deviceInfo) {
        
        // Encodes the default-charset bytes of the text through Base642.encode and wraps the
        // result in a deviceInfo element whose xsi:type marks it as base64Binary. A null argument
        // throws NullPointerException from getBytes.
        StringBuilder bufferDeviceInfo = new StringBuilder();
        
        bufferDeviceInfo.append("<deviceInfo xsi:type=\"xsd:base64Binary\">");        
        String encodedCData = Base642.encode(deviceInfo.getBytes());        
        bufferDeviceInfo.append(encodedCData);
        bufferDeviceInfo.append("</deviceInfo>");   
        
        return bufferDeviceInfo.toString();
        
    }

    public static String resolveResourceString(String value, Resources resources) {
        if (value != null && value.startsWith("@") && resources != null)
            try {
                // Integer.parseInt accepts decimal digits only, so a hexadecimal reference such as
                // @0x10 is left as is, and an id that names no string resource makes getString
                // throw a RuntimeException that the catch below absorbs.
                int resid = Integer.parseInt(value.substring(1));
                value = resources.getString(resid);
            } catch (NumberFormatException nfe) {
                // resid invalid so leave value as is
            } catch (RuntimeException rte) {
                // getString() failed so leave value as is
            } 
        return value;
    }

    /**
     * Signs the default-charset bytes of valueString with HMAC-SHA1 keyed by key and returns the
     * lower-case hex digest, 40 characters for the 20-byte SHA-1 MAC. A null value returns null
     * without signing, and a failure is logged and also gives null.
     */
    public static String hmacString(String key, String valueString) {

        byte[] byteKey = key.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(byteKey, HMAC_ALGORITHM);
        Mac mac;
        String hashString = null;
        try {
            mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);

            // The key spec above is created outside the try, so a null or empty key still throws
            // to the caller; only a null value is handled quietly here.
            if (valueString != null) {
                byte[] byteText = valueString.getBytes();
                byte[] rawHmac = mac.doFinal(byteText);
                hashString = DeviceUtils.toHexString(rawHmac);
            }
        } catch (NoSuchAlgorithmException e) {
            FileLogger.logDebug("generateHashString NoSuchAlgorithmException" + e);
        } catch (Exception e) {
            FileLogger.logDebug("generateHashString exception" + e);
        }
        return hashString;
    }

    /**
     * A null calendar gives an empty string. The result uses the default time zone, unlike the UTC
     * times in event XML.
     */
    public static String formatTimestamp(Calendar time) {
        String timestampString = "";
        try {
            if (time == null)
                timestampString = "";
            else {
                Date calendarTime = time.getTime();
                // The pattern has three spaces between date and time, the same layout
                // appendLogLine and currentTimestamp use.
                SimpleDateFormat fmt = new SimpleDateFormat
                ("yyyy-MM-dd   HH:mm:ss");
                timestampString = fmt.format(calendarTime);
            }

        } catch (Exception mne) {
            // ignore
        }
        return timestampString;
    }
    
    /**
     * Picks a unit by comparing elapsed milliseconds with fixed thresholds: under one hour gives
     * minutes or just now, under a day hours, under 7 days days, under 30 days weeks, and anything
     * longer months of 30 days. Each count is truncating division, so 5,400,000 ms (90 minutes)
     * gives 1 hour. A future date gives a negative difference that lands in the minutes branch;
     * any difference from -59,999 to 59,999 ms shows as just now. A null calendar throws.
     */
    public static String formatTimeAgo(Calendar lastUpdateDate, Context context) {
        
        String timeAgoString = "";
        // Time elapsed since the given date, in milliseconds.
        long timeDifferenceMS = System.currentTimeMillis() - lastUpdateDate.getTimeInMillis();        
        Resources resources = context.getResources();
        
        if (timeDifferenceMS < 3600000L) {
            Long minutesAgo = timeDifferenceMS / 60000L;
            if (minutesAgo == 0) {
                timeAgoString = context.getString(R.string.just_now);
            }
            else {           
                // The count is passed twice: once to choose the plural form and once as the format
                // argument that fills the number in.
                timeAgoString = resources.getQuantityString(R.plurals.minutes_ago_sub, minutesAgo.intValue(), minutesAgo);
            }        
        }
        else if (timeDifferenceMS < 86400000L) {
            Long hoursAgo = timeDifferenceMS / 3600000L;
            timeAgoString = resources.getQuantityString(R.plurals.hours_ago_sub, hoursAgo.intValue(), hoursAgo);
        }
        else if (timeDifferenceMS < 604800000L) {
            Long daysAgo = timeDifferenceMS / 86400000L;
            timeAgoString = resources.getQuantityString(R.plurals.days_ago_sub, daysAgo.intValue(), daysAgo);
        }
        else if (timeDifferenceMS < 2592000000L) {
            // 2,592,000,000 ms is 30 days, so weeks cover 7 to 29 days and the count runs from 1
            // to 4; 29 days gives 4 weeks.
            Long weeksAgo = timeDifferenceMS / 604800000L;
            timeAgoString = resources.getQuantityString(R.plurals.weeks_ago_sub, weeksAgo.intValue(), weeksAgo);
        }
        else {
            Long monthsAgo = timeDifferenceMS / 2592000000L;
            timeAgoString = resources.getQuantityString(R.plurals.months_ago_sub, monthsAgo.intValue(), monthsAgo);
        }
        
        return timeAgoString;
    }


    /**
     * Turns each byte into two lower-case hex digits, high nibble first, into a char array twice
     * the input length (the shift by one doubles it). Null input gives null and an empty array
     * gives an empty string.
     */
    public static String toHexString(byte[] data) {

        if (data == null) {
            return null;
        } else {

            final char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                    '9', 'a', 'b', 'c', 'd', 'e', 'f' };

            final int dataLength = data.length;
            final char[] hexChars = new char[dataLength << 1];
            int hexIndex = 0;

            for (int i = 0; i < dataLength; i++) {
                // Masking with 0xF0 before the unsigned shift keeps a negative byte from
                // sign-extending into a wrong index; byte -1 (0xFF) becomes ff and byte 10 becomes
                // 0a.
                hexChars[hexIndex++] = hex[(data[i] & 0xF0) >>> 4];
                hexChars[hexIndex++] = hex[data[i] & 0x0F];
            }

            return new String(hexChars);
        }
    }

    /**
     * Writes the parsed xml document back out as text.
     * @param xml
     * @param res
     * @param mode
     * @return the xml text
     */
    private static StringBuffer writeXmlTree(XmlResourceParser xml, Resources res, AttributeMode mode) {

        // Walks the parser from its current event with nextToken, which reports comments, CDATA
        // sections and processing instructions as their own events instead of skipping or merging
        // them as next would. Start tags are written with the text from writeAttributes, end tags
        // and text as they come, and the loop ends at END_DOCUMENT. START_DOCUMENT writes nothing,
        // so the output has no XML declaration. On an IO or parse error the text built so far is
        // returned, which may leave tags unclosed.
        boolean finished = false;
        StringBuffer output = new StringBuffer();
        try{
            while (!finished) {
                switch (xml.getEventType()) {
                    case XmlPullParser.START_DOCUMENT :
                        break;
                    case XmlPullParser.END_DOCUMENT :
                        finished = true;
                        break;
                    case XmlPullParser.START_TAG :
                        output.append("<" + xml.getName());
                        output.append(writeAttributes(xml, res, mode));
                        output.append(">");
                        break;
                    case XmlPullParser.END_TAG :
                        String endTag = "</" + xml.getName() + ">";
                        output.append(endTag);
                        break;
                    case XmlPullParser.TEXT :
                        output.append("" + xml.getText());
                        break;
                    case XmlPullParser.CDSECT :
                        String value = xml.getText();
                        String cdata = "<!CDATA[" + value + "]]>";
                        output.append(cdata);
                        break;
                    case XmlPullParser.COMMENT :
                        String comment = "<!--" + xml.getText() + "-->";
                        output.append(comment);
                        break;
                    case XmlPullParser.PROCESSING_INSTRUCTION :
                        String processInstruction = "<?" + xml.getText() + "?>";
                        output.append(processInstruction);
                        break;
                    // Entity references, ignorable whitespace and document type declarations
                    // arrive here and are dropped from the output.
                    default :
                        break;
                }
                // Advancing is skipped once END_DOCUMENT has been seen, so the loop exits without
                // asking the parser for a token past the end.
                if (!finished) {
                    xml.nextToken();
                }
            }
        } catch (IOException ioEx) {
            
        } catch (XmlPullParserException xppe) {
            
        }
 
        return output;
    }

    /*
     * Writes every row of the cursor as a line of space separated values.
     */
    private static StringBuffer cursorToString(Cursor cursor) {

        // Each row becomes its column values in column order, each followed by a space, then a
        // newline; a row of 1, ping and a null value becomes 1 ping null with a trailing space,
        // because string concatenation writes null as text. An empty cursor gives an empty buffer.
        StringBuffer dbBuff = new StringBuffer();

        int numCols = cursor.getColumnCount();
        Vector colVec = new Vector();
        for (int i = 0; i < numCols; i++) {
            colVec.add(cursor.getColumnName(i));
        }

        if (cursor.moveToFirst()) {

            do {
                for (int i = 0; i < numCols; i++) {
                    try {
                        // A column that getString cannot read is skipped without a placeholder, so
                        // later values in that line shift left by one position.
                        dbBuff.append(cursor.getString(i) + " ");
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                // Add end of line
                dbBuff.append("\n");

            } while (cursor.moveToNext());

        }

        return dbBuff;
    }

    /**
     * Stops the remote service, clears EULA acceptance, moves the expiry date into the past, turns
     * off the app and every feature flag listed here, removes device admin and blanks the stored
     * device info. It then may add the expiry notification, records statusCode and broadcasts
     * status 2 for code 131 or 1 for any other code. For 131, when the detections resource flag is
     * set, the web registration URL is cleared, RemoteService is started again and the
     * notification is cancelled.
     */
    public static void resetAppState(int statusCode, Context context) {
        // Stop the Service.
        RemoteService.stop();

        NotificationHelper.setEulaAccepted(false);
        // An existing expiry date is set to one year before now so later checks see an expired
        // license; a missing date stays null, which checkLicense also treats as expired.
        if (PreferenceStore.getExpirationDate() != null) {
            Calendar expirationDate = Calendar.getInstance();
            expirationDate.add(Calendar.YEAR, -1);
            PreferenceStore.setExpirationDate(expirationDate);
        }
        
        PreferenceStore.setApplicationEnabled(false);
        
        PreferenceStore.setVirusguardEnabled(false);
        
        PreferenceStore.setMonitorEnabled(false);
        PreferenceStore.setBackupActive(false);
        PreferenceStore.setAntiTheftLockActive(false);
        PreferenceStore.setAntiTheftWipeActive(false);
        PreferenceStore.setAntiTheftScreamActive(false);
        PreferenceStore.setAntiTheftLocateActive(false);
        PreferenceStore.setRequirePasscode(false);
        PreferenceStore.setRequireEncryption(false);
        PreferenceStore.setCustomButtonActive(false);

        // The policy service call is wrapped so that a failure is only logged and the rest of the
        // reset, including the status broadcast, still runs.
        try {
            ComponentName adminComponent= PreferenceStore.getAdminComponent();
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm.isAdminActive(adminComponent)) {
                dpm.removeActiveAdmin(adminComponent);            
            }
        } catch (Exception e) {
            FileLogger.logWarn("Cannot remove Active Admin" + e);
        }
        
        PreferenceStore.setDeviceInfo("");


        // License is expired.
        // Display a notification (id 9).
        Resources res = context.getResources();
        // The notification is added only when the resource allows it, a registration id is stored
        // and the user has not dismissed the expiry notice; checkLicense applies the same three
        // conditions.
        boolean canSendLicenseExpiredNotification = 
                res.getBoolean(R.bool.need_license_expired_notification);
        if (canSendLicenseExpiredNotification) {
            if (!TextUtils.isEmpty(PreferenceStore.getStoredRegistrationId())) {
                boolean isAppExpirationNotifDismissed= PreferenceStore.isAppExpireNotifDismissed();
                if (!isAppExpirationNotifDismissed) {
                    NotificationHelper.addPulseNotification(
                            context,
                            9,
                            0);
                }
            }
        }       
        
        PreferenceStore.setMsgReplyErrorCode(statusCode);
        // Storing the code before the broadcast means anything reacting to the status can already
        // read the error code from preferences.
        if (statusCode == 131) {
            
            broadcastStatus(context, 2);
            
            // Clear the web registration URL and start the RemoteService again.
            boolean canShowInDetections = 
                    res.getBoolean(R.bool.detections_homescreen);
            if (canShowInDetections) {
                PreferenceStore.setWebRegistrationUrl("");
                Intent serviceIntent = new Intent(context, RemoteService.class);
                context.startService(serviceIntent);
                
                NotificationHelper.cancelPulseNotification(context);                              
            }                
        } else {
            broadcastStatus(context, 1);
        }
    }

    /**
     * Builds the same event element as buildEventXml, appends it to the CONTROL_LOG_MSG file
     * through getControlLogSize, then stores the combined size of both control logs and increments
     * the event counter. These two stored values are what isScanThresholdReached compares with the
     * configured limits, and clearControlLogs resets both.
     */
    public static void logEvent(Context context, long timestamp, int type, String destination, String content) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<event>");

        buffer.append("<time><![CDATA[");
        Date date = new Date(timestamp);
        SimpleDateFormat fmt = new SimpleDateFormat
        ("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        buffer.append(fmt.format(date));
        buffer.append("]]></time>");
        if (type == 1) {
            buffer.append("<from><![CDATA[" + destination + "]]></from>");
        } else {
            buffer.append("<to><![CDATA[" + destination + "]]></to>");
        }
        buffer.append("<sub>" + "" + "</sub>");
        buffer.append("<con><![CDATA[" + content + "]]></con>");

        buffer.append("</event>");
        // If the append fails, getControlLogSize returns 0, so the stored size drops to 0 while
        // the event counter below is still incremented.
        int currentLogSize = getControlLogSize(context, new String(buffer), CONTROL_LOG_MSG);
        PreferenceStore.setCurrentLogSize(currentLogSize);
        PreferenceStore.incrementCurrentEvents ();
    }
    
    /**
     * Builds one line per fix and writes it as its own file. A null provider throws before the try
     * block, so that case reaches the caller.
     */
    public static void saveLocation(Context context, Location loc) {       
        /* Format is latitude;longitude;provider;time */
        String locationStr;
        // A provider named N/A, compared ignoring case, marks a fix without coordinates, so both
        // coordinate fields stay empty: provider N/A at time 1000 gives ;;N/A;1000.
        if (loc.getProvider().equalsIgnoreCase("N/A")) {
            locationStr = ";;" + loc.getProvider() + ";" + Long.toString(loc.getTime());            
        } else {
            locationStr = Double.toString(loc.getLatitude()) + ";" +  Double.toString(loc.getLongitude()) 
                              + ";" + loc.getProvider() + ";" + Long.toString(loc.getTime());
        }           
        try {

            // Each fix is written to a file named by its time in milliseconds inside the private
            // gps directory, so two fixes with the same time overwrite one another; listGpsFiles
            // reads this directory back. Write errors are ignored.
            File dir = context.getDir(DIR_GPS, Context.MODE_PRIVATE);
        
            File file = new File(dir, String.valueOf(loc.getTime()));
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(locationStr.getBytes());
            fos.close();

        } catch (Exception ex) {
            // ignore
        }
   
    }

    /**
     * Copy a log file from internal to external storage
     * @param context Application context
     * @param internalPath The path of the location in internal storage
     * @param externalPath The path of the location in external storage
     * @param internalFile The log file that is being copied
     * @param externalFile The resulting log file in external storage.
     */
    private static void copyLogFile(Context context, File internalPath, File externalPath, String internalFile, String externalFile) {
        // Copies only when the internal file exists; an existing destination is deleted and
        // recreated empty before copyFile fills it. Only an IOException from creating the
        // destination is logged here, since copyFile logs its own failures.
        File file;
        File file2;
        try {
          file = new File(internalPath, internalFile);
          if (file.exists()) {
              file2 = new File(externalPath, externalFile);
              if (file2.exists()) {
                  file2.delete();
              }
              file2.createNewFile();

              copyFile(context, file.toString(), file2.toString());
          }
      } catch (IOException ioEx) {
          Log.e(context.getPackageName(), "Could not copy logfile " + internalFile + " to external storage");
      }
    }

    /**
     * Saves the registered phone number keyed by the subscriber id, when the
     * telephony manager does not report a line number.
     * @param context
     */
    public static void saveRegisteredPhoneNumber(Context context, String phoneNumber) {
        // Stores the number under the key subscriberId: followed by the subscriber id, but only
        // when the telephony manager reports no line number, a subscriber id is available and
        // nothing is stored under that key yet, so this method never overwrites an earlier
        // mapping. getMsisdnFromLine1 reads the same key to recover the number later.
        if (TextUtils.isEmpty(phoneNumber)) {
            FileLogger.logDebug("saveRegisteredPhoneNumber phoneNumber empty");
            return;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String msisdn = tm.getLine1Number();

        // When the line number is reported, nothing is stored, because getMsisdnFromLine1 can read
        // the number from the device directly.
        if (TextUtils.isEmpty(msisdn)) {
            // try using subscriberId instead of msisdn
            String subscriberId = tm.getSubscriberId();
            if (!TextUtils.isEmpty(subscriberId)) {
                String storedMsisd = PreferenceStore.getStringPref("subscriberId:" + subscriberId);
                if (TextUtils.isEmpty(storedMsisd)) {
                    FileLogger.logDebug("saveRegisteredPhoneNumber storing "+phoneNumber +" for subscriberId="+subscriberId);
                    PreferenceStore.putStringPref("subscriberId:" + subscriberId, phoneNumber);
                } else {
                    FileLogger.logDebug("saveRegisteredPhoneNumber ignored as storedMsisd="+storedMsisd);
                }
            } else {
                FileLogger.logDebug("saveRegisteredPhoneNumber ignored as subscriberId empty");
            }
        } else {
            FileLogger.logDebug("saveRegisteredPhoneNumber ignored as msisd="+msisdn);
        }
    }

    /**
     * Schedules or cancels a RemindMe broadcast to the app's own receiver, carrying the item name
     * and type as extras.
     */
    public static void scheduleReminder(Context context, String itemName, int type,
            int reqCode, long scheduledTime) {
        AlarmManager am;
        PendingIntent sender;
        Intent serviceIntent = new Intent(context, PulseReceiver.class);
        serviceIntent.setAction("RemindMe");
        serviceIntent.putExtra("itemName", itemName);
        serviceIntent.putExtra("type", type);

        // PendingIntents are matched by request code and intent without comparing extras, so the
        // same reqCode reuses one PendingIntent, FLAG_UPDATE_CURRENT replaces its extras, and
        // scheduling again with that code replaces the earlier alarm.
        sender = PendingIntent.getBroadcast(context, reqCode,
                serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am = (AlarmManager)context.getSystemService(
                Context.ALARM_SERVICE);
        // A time below 1, meaning 0 or negative, cancels the alarm for this reqCode; otherwise an
        // RTC alarm fires at that wall-clock time in milliseconds and does not wake a sleeping
        // device.
        if (scheduledTime < 1) {
            am.cancel(sender);
        } else {                   
            am.set(AlarmManager.RTC, scheduledTime, sender);
        }                      
    }

    /** 
     * @param context
     * @param privFile
     * @param data
     * @throws IOException
     */
    private static void writePrivateFile(Context context, String privFile,
            String data, int mode) throws IOException {
        // Opens the file in the private files folder with the given mode: MODE_APPEND adds to the
        // end and MODE_PRIVATE truncates. Null data leaves a truncated file empty or an appended
        // file unchanged, which is how writeFile and clearControlLogs empty a file.
        FileOutputStream fos = context.openFileOutput(privFile, mode);
        if (data != null) {
            fos.write(data.getBytes());
        }
        fos.close();
    }

    /**
     * Save the list of viruses to internal storage. 
     * @param context Application context
     * @param rules List of rules about viruses detected
     */
    public static void saveVirusDetections(Context context, List rules) {  
        // Writes one file per rule into the private av directory, read back by listAvFiles. All
        // rules share the same save time, taken once in the device time zone before the loop.
        try {
            Date date = new Date ();
            SimpleDateFormat fmt = new SimpleDateFormat
            ("yyyy-MM-dd HH:mm:ss");
            String dateStr = fmt.format(date);
            File dir = context.getDir(DIR_AV, Context.MODE_PRIVATE);
            for (RuleRecord rec : (List<RuleRecord>) rules) {
                // The file name is the MD5 hex of version;malwareId and the content is that text,
                // a semicolon and the save time; version 3 and id 42 give content starting 3;42;
                // and a name of 32 hex characters.
                String fileName = rec.getVersion() + ";" + rec.getMalwareId();
                String hashedName = DeviceUtils.md5Hex(fileName);
                String fileContent = fileName + ";" + dateStr;
                File file = new File(dir, hashedName);
                // An existing file is left untouched, so a repeated detection keeps its first save
                // time. The first rule that fails, for example an element that is not a
                // RuleRecord, stops the loop and the remaining rules are not saved.
                if (!file.exists()) {
                    // Create detection file
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(fileContent.getBytes());
                    fos.close();
                } else {
                    FileLogger.logDebug("Detection file already exists for " + 
                            fileContent);
                }
            }
        } catch (Exception ex) {
            FileLogger.logError("saveVirusDetections exception " + ex);
        }
    }

    /**
     * Level 8 is the first platform level that has DevicePolicyManager, which the admin calls in
     * this class use.
     */
    public static boolean isSupportedSdk() {
        return Build.VERSION.SDK_INT >= 8;
    }

    /**
     * @param context
     * @param destinationFile
     * @param source
     * @throws IOException
     */
    public static boolean copyStreamToFile(Context context,
            String destinationFile, InputStream source, int mode,
            boolean[] isCancelledFlag) throws IOException {
        // Copies in 1024-byte chunks into a private file opened with the given mode. The
        // one-element array lets the caller set element 0 while the copy runs; a null array means
        // the copy cannot be cancelled.
        FileOutputStream out = context.openFileOutput(destinationFile, mode);
        byte[] buf = new byte[1024];

        BufferedOutputStream bos = new BufferedOutputStream(out, 1024);
        try {
            int count;
            while ((count = source.read(buf, 0, 1024)) != -1) {
                // The flag is checked before each write, so cancellation stops at a chunk boundary
                // and leaves a partial file behind.
                if (isCancelled(isCancelledFlag)) {
                    break;
                }
                bos.write(buf, 0, count);
            }
        } finally {
            bos.flush();
            bos.close();
            source.close();
        }

        // The finally block above has already flushed and closed both the output and the source
        // stream, so the caller gives up the source either way. A flag raised after the last chunk
        // still makes the result false even though the file is complete.
        if (isCancelled(isCancelledFlag))
            return false;

        return true;
    }
    
    /* 
     * Determine whether an app is pre-installed.
     */
    private static boolean isSystemApp(ApplicationInfo applicationInfo) {
        // An app counts as pre-installed when its public APK path lies under /system/app or either
        // system flag is set; FLAG_UPDATED_SYSTEM_APP covers a system app whose update was
        // installed later.
        boolean isSystemApp = false;
        final int isUpdatedSystemApp = applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        final int isStockInstalledApp = applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM;
        
        final String apkPath = applicationInfo.publicSourceDir;
        if (apkPath.startsWith("/system/app")
                || isStockInstalledApp != 0
                || isUpdatedSystemApp != 0) {
            isSystemApp = true;
        }
        return isSystemApp;
    }
    
    /**
     * Uninstalls the given package through the Samsung application policy.
     */
    public static boolean removeApp(String packageName, Context context) {
        // Uninstalls a package through the enterprise application policy. All three checks must
        // pass: platform level 8 or newer, this app's admin component active, and the application
        // policy class present; each failed check is only logged and the result stays false.
        boolean isSuccess = false;
        try {
            if (!DeviceUtils.isSupportedSdk()) {
                FileLogger.logDebug("removeApp failed: not MDM capable");
            } else {
                ComponentName adminComponent= PreferenceStore.getAdminComponent();
                DevicePolicyManager devicePolicyManager = 
                        (DevicePolicyManager) context.getSystemService(
                                Context.DEVICE_POLICY_SERVICE);
                // Any exception from these calls, such as from the enterprise manager constructor
                // or the uninstall itself, is logged by the catch below and reported as false.
                if (devicePolicyManager.isAdminActive(adminComponent)) {
                    if (DeviceUtils.isSamsungApiAvailable(SMG_API_APPLICATION_POLICY)) {
                        EnterpriseDeviceManager edm= new EnterpriseDeviceManager(context);
                        ApplicationPolicy ap = edm.getApplicationPolicy();
                        if (ap.uninstallApplication(packageName, false)) { 
                            isSuccess = true;
                        }
                        else {
                            FileLogger.logDebug("removeApp failed: uninstallApplication failed");
                        }
                    } else {
                        FileLogger.logDebug("removeApp failed: not Samsung capable");
                    }
                } else {
                    FileLogger.logDebug("removeApp failed: not Admin active");
                }
            }
        } catch (Exception e) {
            FileLogger.logErrorWithThrowable("Failed to remove the application", e);
            isSuccess = false;
        }
        
        return isSuccess;
    }
    
    /**
     * This method verifies the hmac code for the given event code.
     *
     * @param hmacReceived The hmac String that was received.
     * @param password The user's MDS password.
     * @param queryString Data that was used to generate the hmac string.
     * @param decoding Optional extra value included in the hmac.
     * @return true if hmac code check passes; false otherwise.
     */
    public static boolean verifyHmacCode(String hmacReceived, String password, String queryString, String decoding, int event_code) {
        
        // Builds the same message as matchEventCode for one given code, signs it with the password
        // as key and compares the lower-case hex digest case-sensitively with hmacReceived; a null
        // hmacReceived therefore gives false. As in matchEventCode, the key spec is built before
        // the try, so a null or empty password throws instead of returning false.
        boolean isSuccess = true;
        
        byte[] key = password.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_ALGORITHM);
        Mac mac;
        try {
            mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);

            String message;
            if (TextUtils.isEmpty(decoding)) {
                message = String.format("%d:%s:%s", event_code, queryString, password);
            } else {
                message = String.format("%d:%s:%s:%s", event_code, queryString, password, decoding);
            }
            byte[] rawHmac = mac.doFinal(message.getBytes());
            String result = DeviceUtils.toHexString(rawHmac);
            // Success starts as true and only a mismatch or an exception turns it false, so every
            // path that reaches the comparison decides the result.
            if (!result.equals(hmacReceived)) {
                isSuccess = false;
            }
        } catch (Exception e) {
            isSuccess = false;
        }
        
        return isSuccess;
    }

    /**
     * Checks whether the given duration has passed since the given time.
     */
    public static boolean isExpired(Calendar timerValue, long durationMillis) {
        // Expired means timerValue plus the duration is at or before now; a timer set 10 minutes
        // ago with a duration of 600,000 ms is already expired at the exact boundary.
        boolean expired = false;
        long now = System.currentTimeMillis();

        // A null timer or a duration of zero or less gives false, so a zero period never makes
        // anything expire; isPeriodicScanDue depends on this.
        if (timerValue != null && durationMillis > 0) {
            long duration = timerValue.getTimeInMillis() + durationMillis;
            expired = (duration <= now);
        }
        return expired;
    }
    
    /**
     * A null array means the operation cannot be cancelled.
     */
    private static boolean isCancelled(boolean[] isCancelledFlag) {
        return isCancelledFlag != null && isCancelledFlag[0];
    }
    
    /**
     * @param inSource
     * @return intervals (in hours) offered for the given setting.
     */
    public static int[] getScanIntervals(int inSource) {
        // Returns the hours offered for each choice of a setting. For source 0 the values follow
        // the order daily (24), weekly (168), never (0) and keep only the choices enabled in
        // preferences, the same order getSettingEntries uses when its excludeNever argument is
        // false; with daily and never enabled the result is {24, 0}. Sources 1, 2 and 4 are fixed
        // lists, and source 3 or any other value gives null.
        int[] scan_settings;

        switch (inSource) {
            case 0:
                int scan_settings_count = 0;
                if (PreferenceStore.isShowFullScanIntervalDaily()) {
                    ++scan_settings_count;
                }
                if (PreferenceStore.isShowFullScanIntervalWeekly()) {
                    ++scan_settings_count;
                }
                if (PreferenceStore.isShowFullScanIntervalNever()) {
                    ++scan_settings_count;
                }
                
                // A first counting pass sizes the array exactly, so with no choice enabled the
                // result is an empty array rather than null.
                scan_settings = new int[scan_settings_count];
                int cur_index = 0;
                if (PreferenceStore.isShowFullScanIntervalDaily()) {
                    scan_settings[cur_index] = 24;
                    ++cur_index;
                }
                if (PreferenceStore.isShowFullScanIntervalWeekly()) {
                    scan_settings[cur_index] = 168;
                    ++cur_index;
                }
                if (PreferenceStore.isShowFullScanIntervalNever()) {
                    scan_settings[cur_index] = 0;
                }
                break;
                
            case 1:
                // Nine update periods running from 0 to 720 hours, where 720 hours is 30 days.
                scan_settings= new int[9];
                scan_settings[0]= 0;
                scan_settings[1]= 1;
                scan_settings[2]= 4;
                scan_settings[3]= 12;
                scan_settings[4]= 24;
                scan_settings[5]= 48;
                scan_settings[6]= 168;
                scan_settings[7]= 336;
                scan_settings[8]= 720;
                break;
                
            case 2:
                // Source 2 ends with 0 while source 4 has the same three values without it,
                // matching the two reminder entry arrays used for these sources in
                // getSettingEntries.
                scan_settings= new int[4];
                scan_settings[0]= 1;
                scan_settings[1]= 6;
                scan_settings[2]= 24;
                scan_settings[3]= 0;
                break;
            case 4:
                scan_settings= new int[3];
                scan_settings[0]= 1;
                scan_settings[1]= 6;
                scan_settings[2]= 24;
                break;
            default:
                scan_settings= null;
                break;
        }
        return scan_settings;
    }

    /**
     * @param context
     * @param inSource
     * @param excludeNever when false, only the scan entries enabled in the preferences are returned
     * @return the setting entries
     */
    public static String[] getSettingEntries(Context context, int inSource, boolean excludeNever) {
        // Source numbers are the same as in getScanIntervals, so an index chosen in these labels
        // selects the hour value at the same index there; source 3 and unknown values give null
        // here too.
        String[] scan_entries;
        
        switch (inSource) {
            case 0:
                scan_entries = context.getResources().getStringArray(R.array.scan_settings_entries);
                // The filter reads indexes 0 to 2 of the resource array, so it needs at least
                // three entries there; with excludeNever set to true the whole resource array is
                // returned, whatever the preferences say.
                if (!excludeNever) {
                    List<String> realArrayList = new ArrayList<String>();
                    if (PreferenceStore.isShowFullScanIntervalDaily()) {
                        realArrayList.add(scan_entries[SCAN_DAILY]);
                    }
                    if (PreferenceStore.isShowFullScanIntervalWeekly()) {
                        realArrayList.add(scan_entries[SCAN_WEEKLY]);
                    }
                    if (PreferenceStore.isShowFullScanIntervalNever()) {
                        realArrayList.add(scan_entries[SCAN_NEVER]);
                    }
                    scan_entries = new String[realArrayList.size()];
                    realArrayList.toArray(scan_entries);
                }
                break;
                
            case 1:
                scan_entries = context.getResources().getStringArray(R.array.update_settings_entries);
                break;
            case 2:
                scan_entries = context.getResources().getStringArray(R.array.reminder_settings_entries);
                break;
            case 4:
                scan_entries = context.getResources().getStringArray(R.array.reminder_settings_no_never_entries);
                break;
            default:
                scan_entries= null;
                break;
        }
        
        return scan_entries;
    }

    /**
     * Truncating division toward zero, so 90 seconds in the future gives -1 and 59 seconds in the
     * past gives 0; a null calendar throws.
     */
    public static long minutesSince(Calendar calendar) {
    	long minutes = (System.currentTimeMillis() - calendar.getTimeInMillis()) / 60000; 
    	return minutes;
    }
    
    /**
     * Writes the attributes of the current tag.
     */
    private static CharSequence writeAttributes(XmlResourceParser xml, Resources resources, AttributeMode attrMode) {
        // RAW_ATTRIBUTE_VALUES writes each value as the parser reports it, and
        // RESOLVE_ATTRIBUTE_VALUES passes it through resolveResourceString so decimal @id
        // references become their string text. Values are wrapped in double quotes and each
        // attribute is prefixed with a space so it follows the tag name directly.
        StringBuffer output = new StringBuffer();
        
        // Loop through the attributes found in the file
        for (int i = 0; i < xml.getAttributeCount(); i++) {
            switch(attrMode) {
                case RAW_ATTRIBUTE_VALUES:
                    String att = " " + xml.getAttributeName(i) + "=\"" + xml.getAttributeValue(i) + "\"";
                    output.append(att);
                    break;
                    
                case RESOLVE_ATTRIBUTE_VALUES:
                    String resolved_value = DeviceUtils.resolveResourceString(xml.getAttributeValue(i), resources);                
                    att = " " + xml.getAttributeName(i) + "=\"" + resolved_value + "\"";
                    output.append(att); 
                    break;
                    
                // Any other mode writes nothing for the tag, so it comes out with its name only.
                default:
                    //no ATTRS wanted, do nothing.
            }
        }
        return output;
    }
    
    /**
     * Generates a random key for hashing.
     * @return hex-string of the key
     */
    public static String generateRandomKey() {
        // Generates a fresh key for the shared HMAC algorithm with the provider's default key size
        // and returns its encoded bytes as lower-case hex.
        SecretKey secretKey = null;
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(HMAC_ALGORITHM);
            secretKey = keyGen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            // Ignore.
        }
        return DeviceUtils.toHexString(secretKey.getEncoded());
    }
    
    /**
     * Get a usable device ID as a String of 12 lower-case characters.
     */
    public static String getWifiMac(Context context) {
        // Returns the stored device id when it already has the form isMacAddress accepts, 12 hex
        // digits. Otherwise it reads the WiFi MAC, briefly enabling the radio exactly as
        // getWifiMacAddress does, removes colons and dashes and lower-cases it, so a 17-character
        // colon-separated address becomes 12 lower-case hex digits, and stores that for the next
        // call.
        PreferenceStore.initialize(context);
        String did = PreferenceStore.getStoredDid();
        boolean isMacAddr = DeviceUtils.isMacAddress(did);
        if (!isMacAddr) {
    
            WifiManager wifiMan= (WifiManager) context.getSystemService(
                    Context.WIFI_SERVICE);
            boolean wifiPreviouslyDisabled= false;
            if (!wifiMan.isWifiEnabled()) {
                // Need to turn on the radio to get the MAC address.
                wifiPreviouslyDisabled= wifiMan.setWifiEnabled(true);
            }
            WifiInfo wifiInf= wifiMan.getConnectionInfo();
            String macAddr= wifiInf.getMacAddress();
    
            // If Wifi was off, need to restore that state.
            if (wifiPreviouslyDisabled) {
                wifiMan.setWifiEnabled(false);
            }
            // If no MAC can be read, the earlier stored value, which may be null or in another
            // form, is returned unchanged and nothing is saved.
            if (macAddr != null) {
                did = macAddr.replaceAll(":","").replaceAll("-","").toLowerCase();
                PreferenceStore.setStoredDid(did);
            }
        }
        
        return did;
    }
    
    /**
     * Helper to build the device info header XML.
     */
    private static String buildHeaderXml(Context context, boolean includeEmptyIMSI) {
        // Writes imei, did, an always empty esn, registrationId, an imsi element in some cases and
        // msisd as sibling elements with no wrapper, so callers place them inside their own header
        // element. Values are inserted as plain text, not in CDATA.
        StringBuffer bufferContents= new StringBuffer();
        String content;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        String imei = tm.getDeviceId();

        if (imei == null) {
            content= "";
        } else {
            content= imei;
        }
        
        // getWifiMac may toggle the WiFi radio and store a new device id as side effects of
        // building this header.
        String did= getWifiMac(context);
        if (did == null) {
            did = "";
        }
        PreferenceStore.initialize(context);
        
        bufferContents.append("<imei>");
        bufferContents.append(content);
        bufferContents.append("</imei><did>");
        bufferContents.append(did);
        bufferContents.append("</did><esn></esn>");
        bufferContents.append("<registrationId>");
        bufferContents.append(PreferenceStore.getStoredRegistrationId());
        bufferContents.append("</registrationId>");
        
        // GSM phones always get an imsi element, which is empty when getImsi rejects the
        // subscriber id; other phones get an empty self-closing imsi only when includeEmptyIMSI is
        // set, which getDeviceInfoFull passes and getDeviceInfoHeader does not.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            bufferContents.append("<imsi>");
            bufferContents.append(getImsi(context));
            bufferContents.append("</imsi>");
        } else if (includeEmptyIMSI) {
            bufferContents.append("<imsi/>");   
        }

        bufferContents.append("<msisd>");
        
        // With the SIM lock preference set, the stored number is written as is; otherwise
        // getMsisdn decides whether to read it fresh from the device.
        if (PreferenceStore.isSimLock()) {           
            bufferContents.append(PreferenceStore.getStoredMsisd());
        } else {
            bufferContents.append(getMsisdn(context));
        }
        bufferContents.append("</msisd>");
        
        return bufferContents.toString();
    }
    
    /**
     * Computes the MD5 hash and converts it to hex-format (32 characters long)
     * @param data
     * @return
     */
    public static String md5Hex(String data) {
        // Hashes the default-charset bytes of the text; null is returned only if MD5 is
        // unavailable, and a null argument throws NullPointerException.
        String result = null;
    	
    	try {
    		MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
    		digest.update(data.getBytes());
    	
    		result = DeviceUtils.toHexString(digest.digest());
    	
    	} catch (NoSuchAlgorithmException e) {
    		FileLogger.logErrorWithThrowable("Failed to hash the value", e);
    	}
    	
    	return result;
    }

    /**
     * Attach a given error code to a suitable error message.
     * @param errCode The error code that came back from the server
     * @param context App context
     * @return String corresponding to a suitable error message.
     */
    public static String getErrorMessage(String errCode, Context context) {
        // The code text from the errCode format resource, with the raw code as its argument, is
        // appended to whatever message is chosen, even for a code that does not parse as a number.
        // A non-numeric code or a number without a case gets the generic message; 999 gives the
        // generic text followed by the formatted code.
        String errorMessage;
        String errCodeMsg = context.getString(R.string.errCode, errCode);
        try {
            int errInt = Integer.parseInt(errCode);
    
            switch (errInt) {
    		case 100 :
    			errorMessage = context.getString(R.string.err_100);
    			break;
    		case 101 :
    			errorMessage = context.getString(R.string.err_101);
    			break;
    		case 102 :
    			errorMessage = context.getString(R.string.err_102);
    			break;
    		case 111 :
    			errorMessage = context.getString(R.string.err_111);
    			break;
    		case 121 :
    			errorMessage = context.getString(R.string.err_121);
    			break;
    		case 131 :
    			errorMessage = context.getString(R.string.err_131);
    			break; 		
    		case 211 :
    			errorMessage = context.getString(R.string.err_211);
    			break;
    		case 212 :
    			errorMessage = context.getString(R.string.err_212);
    			break;
    		case 213 :
    			errorMessage = context.getString(R.string.err_213);
    			break;		
    		case 221 :
    			errorMessage = context.getString(R.string.err_221);
    			break;
    		case 222 :
    			errorMessage = context.getString(R.string.err_222);
    			break;
    		case 223 :
    			errorMessage = context.getString(R.string.err_223);
    			break;
    		case 224 :
    			errorMessage = context.getString(R.string.err_224);
    			break;
    		case 225 :
    			errorMessage = context.getString(R.string.err_225);
    			break;
    		case 226 :
    			errorMessage = context.getString(R.string.err_226);
    			break;
    		case 227 :
    			errorMessage = context.getString(R.string.err_227);
    			break;
    		case 228 :
    			errorMessage = context.getString(R.string.err_228);
    			break;
    		case 231 :
    			errorMessage = context.getString(R.string.err_231);
    			break;
    		case 241 :
    			errorMessage = context.getString(R.string.err_241);
    			break;
    		case 260 :
    			errorMessage = context.getString(R.string.err_260);
    			break;  
    		case 265 :
    			errorMessage = context.getString(R.string.err_265);
    			break;  		
    		case 291 :
    			errorMessage = context.getString(R.string.err_291);
    			break; 
    		case 292 :
    			errorMessage = context.getString(R.string.err_292);
    			break; 		
    		case 391 :
    			errorMessage = context.getString(R.string.err_391);
    			break;  
    		// The eight codes from 401 to 408 all share the one message text.
    		case 401 :
    		case 402 :
    		case 403 :
    		case 404 :
    		case 405 :
    		case 406 :
    		case 407 :
    		case 408 :
    			errorMessage = context.getString(R.string.err_401);		    	    					
    			break;
    		case 420 :
    			errorMessage = context.getString(R.string.err_420);    			
    			break; 		
    		case 430 :
    			errorMessage = context.getString(R.string.err_430);   			
    			break;	 		
    		case 491 :
    			errorMessage = context.getString(R.string.err_491);   			
    			break;
    		case 501 :
                    errorMessage = context.getString(R.string.err_501);  			
                    break;
    		case 611 :
                    errorMessage = context.getString(R.string.err_611);  			
                    break;
    		case 691 :
                    errorMessage = context.getString(R.string.err_691);  			
                    break;
    		case 791 :
                    errorMessage = context.getString(R.string.err_791);  			
                    break;
    		case 811 :
                    errorMessage = context.getString(R.string.err_811);  			
                    break;
    		case 812 :
                    errorMessage = context.getString(R.string.err_812);  			
                    break;
    		case 813 :
                    errorMessage = context.getString(R.string.err_813);  			
                    break;
    		case 814 :
                    errorMessage = context.getString(R.string.err_814);  			
                    break;
    		case 815 :
                    errorMessage = context.getString(R.string.err_815);  			
                    break;
    		case 821 :
                    errorMessage = context.getString(R.string.err_821);  			
                    break;     		
    		case 891 :
                    errorMessage = context.getString(R.string.err_891);  			
                    break;
    		case 892 :
                    errorMessage = context.getString(R.string.err_892);  			
                    break;
    		case 893 :
                    errorMessage = context.getString(R.string.err_893);  			
                    break;		
    		case 894 :
                    errorMessage = context.getString(R.string.err_894);  			
                    break;				
    		case 895 :
                    errorMessage = context.getString(R.string.err_895);  			
                    break;
    		case 896 :
                    errorMessage = context.getString(R.string.err_896);  			
                    break;
    		case 897 :
                    errorMessage = context.getString(R.string.err_897);  			
                    break;
    		case 898 :
                    errorMessage = context.getString(R.string.err_898);  			
                    break;
    		default:
    			errorMessage = context.getString(R.string.err);	    		
    			break;
            }
        }
        catch (Exception ex) {
            errorMessage = context.getString(R.string.err);
        }
        // The message and the code text are joined with no separator, so any spacing between them
        // has to come from the resource strings.
        return errorMessage + errCodeMsg;
    }

    /**
     * Computes the HMAC-SHA1 hash value and returns it in Hex-format.  
     * @param security_string
     * @param query_string
     * @return
     */
    public static String computeToken(String security_string, String query_string) {   
        
        // Signs 711:secret:query with HMAC-SHA1 keyed by the same secret string and returns
        // lower-case hex, or null after logging; for secret s and query q the signed text is
        // 711:s:q. The secret sits in the middle here, while the event-code messages put it last.
        // A null secret throws before the try block.
        String result = null;
        byte[] key = security_string.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_ALGORITHM);
        Mac mac;
        try {
            mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);

            // The prefix and field order must match what the other side computes, otherwise every
            // token comparison fails.
            String message = "711:" + security_string + ":" + query_string;
            
            byte[] rawHmac = mac.doFinal(message.getBytes());
            
            result = DeviceUtils.toHexString(rawHmac);
        } catch (NoSuchAlgorithmException e) {
            FileLogger.logDebug("isValidToken failed with No algorithm");
        } catch (Exception e) {
            FileLogger.logDebug("isValidToken failed with exception.");
        }
        
        if (result == null) {
            FileLogger.logDebug("isValidToken failed for token:" + query_string);
        }
        
        return result;
    }
    
    public static void broadcastStatus(Context ctx, int status) {
        
        // Sends only when the broadcast_status resource is true. The callers in this class pass 1
        // or 2 as the Status extra.
        Resources res= ctx.getResources();
        boolean canBroadcastStatus = res.getBoolean(R.bool.broadcast_status);
        if (canBroadcastStatus) { 
            FileLogger.logDebug("Broadcasting net.jalnero.junos.pulse.android.STATUS with Status=" + status);    

            Intent appStatusIntent = new Intent("net.jalnero.junos.pulse.android.STATUS");
            appStatusIntent.putExtra("Status", status);
            
            // The broadcast is sticky: it stays behind so a receiver registered later still gets
            // the latest status, and each new call replaces the stored intent for this action.
            ctx.sendStickyBroadcast(appStatusIntent);
        }
    }
    
    /**
     * Creates the given private file, leaving it empty.
     *  
     * @param context
     * @param filename of the file relative to the 'files' folder
     * @throws IOException
     */
    public static void writeFile(Context context, String filename) throws IOException {

        writePrivateFile(context, filename, null, Context.MODE_PRIVATE);
    }
 
    /**
     * Writes the given text to the private file with the given name.
     * 
     * @param context
     * @param filename
     * @param data
     * @throws IOException
     */
    public static void writeFileText(Context context, String filename, String data) throws IOException {

        writePrivateFile(context, filename, data, Context.MODE_PRIVATE);
    }
    
    /**
     * Tests whether the appropriate Samsung MDM implementation classes are present in the build.
     * If this check fails, then we dare not call the corresponding API's.  
     */
    public static boolean isSamsungApiAvailable(int SMG_API_POLICY) {
        // Looks each policy class up by name, so the check runs on builds where those classes are
        // missing and reports false instead of failing when the class is first used. The lookup is
        // repeated on every call.
        boolean apiPolicyAvailable= true;

        switch (SMG_API_POLICY) {
            case SMG_API_APPLICATION_POLICY: {
                try {                    
                    Class.forName("android.app.enterprise.ApplicationPolicy");
                } catch (ClassNotFoundException classEx) {                                
                    apiPolicyAvailable = false;
                }
                break;
            }
            // The restriction policy and restriction flag codes both depend on the same class, so
            // they share one check.
            case SMG_API_RESTRICTION_POLICY:
            case SMG_API_RESTRICTION_FLAG: {
                try {
                    Class.forName("android.app.enterprise.RestrictionPolicy");
                } catch (ClassNotFoundException classEx) {                              
                    apiPolicyAvailable = false;
                }
                break;
            }
            
            case SMG_API_SECURITY_POLICY: {
                try {
                    Class.forName("android.app.enterprise.SecurityPolicy");
                } catch (ClassNotFoundException classEx) {                              
                    apiPolicyAvailable = false;            
                }
                break;
            }
            
            case SMG_API_PASSWORD_POLICY: {
                try {
                    Class.forName("android.app.enterprise.PasswordPolicy");
                } catch (ClassNotFoundException classEx) {                              
                    apiPolicyAvailable = false;
                }
                break;
            }
            
            case SMG_API_EXCHANGE_ACCOUNT_POLICY: {
                try {
                    Class.forName("android.app.enterprise.ExchangeAccountPolicy");
                } catch (ClassNotFoundException e) {
                    apiPolicyAvailable = false;
                }
                break;
            }

            default:
                apiPolicyAvailable = false;
                break;
        }
        
        return apiPolicyAvailable;
    }

    /**
     * Figure out how much time has passed between now and a
     * given timestamp
     * @param time
     * @return elapsed time in milliseconds.
     */
    public static long millisSince(Calendar time) {        
           // Negative for a time in the future; a null calendar throws.
           return System.currentTimeMillis() - time.getTimeInMillis();
    }

    /**
     * Whole days passed since the given time.
     */
    public static long daysSince(Calendar time) {
        // Whole days by truncating division by 86,400,000 ms, so 47 hours gives 1 and 23 hours
        // gives 0.
        return millisSince(time) / (24L * 60 * 60 * 1000);
    }

    /**
     * Scans are held back while the application is not enabled (unregistered or expired).
     */
    public static boolean isScanSuppressed(Context context) {
        // The enabled flag read here is the one checkLicense and resetAppState write.
        PreferenceStore.initialize(context);
        return !PreferenceStore.isApplicationEnabled();
    }
    
    /**
     * Helper to build the device info header XML without an empty imsi element.
     * 
     * @param context
     * @return the header xml
     */
    public static String getDeviceInfoHeader(Context context)
    {
		// Non-GSM phones get no imsi element at all from this form.
		return buildHeaderXml(context, false);
    }
    
    /**
     * Reads a small private file into a String.
     * 
     * @param context
     * @param filename
     * @return the file content, or null if it could not be read
     */
    public static String readInternalFile(Context context, String filename) {
    	// Same single-read approach as readFileText, but through openFileInput, so filename is
    	// relative to the private files folder. A missing file, or a name containing a path
    	// separator, makes openFileInput throw and the result is null; an empty file gives an
    	// empty string.
    	String value = null;
    	try {
    		
    		FileInputStream fis = context.openFileInput(filename);
    		
    		int byteCount = fis.available();
    		byte[] content = new byte[byteCount];
    		fis.read(content);
    		fis.close();
    		value= new String(content);
    	} catch (Exception ios) {
    	    // Do nothing; null is returned.
    	}

    	return value;
    }
 
    /**
     * Copies a given file to another location 
     *     
     * @param context Application context 
     * @param srFile Location of source file
     * @param dtFile Location where source file will be copied to
     */
    private static void copyFile(Context context, String srFile, String dtFile) {
        
        // Copies through a 1024-byte buffer into a destination that FileOutputStream creates or
        // truncates. Errors are logged with the package name as tag, and both streams are closed
        // in finally even when opening the second one failed.
        FileInputStream is= null;
        FileOutputStream os= null;
        
        try {
          File f1 = new File(srFile);
          File f2 = new File(dtFile);
          is= new FileInputStream(f1);
          os= new FileOutputStream(f2);
          int length;
          byte[] buffer= new byte[1024];
          // A non-empty buffer makes read return at least one byte or -1 at end of file, so this
          // loop stops exactly at end of file.
          while((length= is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
          }
        } catch (FileNotFoundException e) {
            Log.e(context.getPackageName(), "Could not copy " + srFile + 
                    " to " + dtFile + "\n Reason: " + e.getMessage());
        } catch (IOException e) {
            Log.e(context.getPackageName(), "Could not copy " + srFile + 
                    " to " + dtFile + "\n Reason: " + e.getMessage());
        }finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }
      
      /**
       * Append a line to the given logfile.
       * @param filename
       * @param line  To append.
       */
      private static void appendLogLine(String filename, String line) throws IOException {
          // FileWriter with true opens filename in append mode, so filename is a full path rather
          // than a private file name. Each call writes the local time, a space and the line with
          // no newline added, so callers must end each line with one to keep entries apart.
          Date date = new Date(System.currentTimeMillis());
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd   HH:mm:ss");
          BufferedWriter bw = new BufferedWriter(new FileWriter(filename, true));
          bw.append(sdf.format(date) + " " + line);
          bw.close();
      }

      /**
      * Returns true if the control log size or the event count has reached its limit.
      * A limit of zero disables that limit.
      * @return True if the limit has been reached.
      */
      public static boolean isScanThresholdReached() {
          // Either limit alone is enough. With a 10,000-byte size limit, an event limit of 0 and a
          // stored size of 10,240 the result is true whatever the event count is. The size and
          // count are kept by logEvent and reset to 0 by clearControlLogs.
          int currentLogSize = PreferenceStore.getCurrentLogSize();
          int currentEventCount = PreferenceStore.getCurrentEvents();
          int think_log_size = PreferenceStore.getLogSizeLimit();
          int think_event_count= PreferenceStore.getLogEventLimit();
          
          return ((think_log_size != 0 && currentLogSize >= think_log_size) ||
                  (think_event_count != 0 && currentEventCount >= think_event_count));
      }

      /**
     * Check to see if all the characters in the given string can be
     * determined to be a hexadecimal String
     */
    public static boolean isHexString(String temp) {
        // Accepts digits and both letter cases; an empty string has no rejected character and
        // returns true, and null throws.
        boolean flag = true;
        char ch;
        for (int i = 0; i < temp.length(); i++) {
            ch = temp.charAt(i);
            if (!(('0' <= ch) && (ch <= '9') 
                    || ('a' <= ch) && (ch <= 'f') 
                    || ('A' <= ch) && (ch <= 'F')) ) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Helper method for building the intent for displaying the application
     * details settings screen.
     *
     * @param pkg   The package name.
     * @return The Intent.
     */
    public static Intent buildAppSettingsIntent(String pkg) {
    	// From level 9 the public application-details action is used with a package URI, so
    	// com.example.app becomes package:com.example.app. Older levels address the settings app's
    	// details activity by class name and pass the package under both extra keys.
    	Intent settingIntent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            settingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingIntent.setData(Uri.fromParts(DeviceUtils.DATA_SCHEME_APPLICATION_SETTINGS, pkg, null));
        } else {
            // Class name in earlier versions of Android
            settingIntent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            settingIntent.putExtra(DeviceUtils.ACTION_APPLICATION_SETTINGS,
                    pkg);
            settingIntent.putExtra(DeviceUtils.FIELD_APPLICATION_SETTINGS, pkg);
        }
        // FLAG_ACTIVITY_NEW_TASK lets callers start this intent from a context that is not an
        // activity, such as a service.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return settingIntent;
    }

    public static String getDeviceInfoFull(Context context)
    {
        // Unlike getDeviceInfoHeader, non-GSM phones get an empty imsi element here.
        return buildHeaderXml(context, true);
    }

    /**
     * Save this data to its own time-stamped file.
     * 
     * @param context
     * @param data
     */
    public static void saveImageLog(Context context, String data) {

        // Writes the data as a new file in the private img directory, read back by listImageFiles.
        // Write errors are ignored.
        FileWriter off = null;
        try {
            Calendar now = Calendar.getInstance();
            // The time is held as a double, so String.valueOf writes it in double notation;
            // 1,500,000,000,000 ms becomes a file name of 1.5E12 rather than plain digits.
            double timestamp = now.getTimeInMillis();

            File dir = context.getDir(DIR_IMG, Context.MODE_PRIVATE);

            File file = new File(dir, String.valueOf(timestamp));
            off = new FileWriter(file);
            off.write(data);

            off.flush();
        } catch (Exception ex2) {

        } finally {
            try {
                off.close();
            } catch (Exception ex3) {
                // ignore
            }
        }
    }
 
    /**
     * Shows a popup with the given title and message.
     * @param context
     * @param title
     * @param message
     */
    private static void showPopup(Context context, String title, String message) {

        // Same popup activity and extra keys as the offline branch of openUpsellPage, with
        // caller-supplied text.
        Intent pi = new Intent(context, GenericPopupActivity.class);
        pi.putExtra("title", title);
        pi.putExtra("message", message);
        context.startActivity(pi);
    }
    
    /**
     * Returns true if the periodic scan period has passed since the periodic scan timer,
     * or else the last scan date, or else the time the scan timer was started.
     * 
     * @return Whether a periodic scan is due.
     */
    public static boolean isPeriodicScanDue(){
    	
        // The scan period is stored in hours and converted to milliseconds, so 24 gives
        // 86,400,000. The due check is isExpired with that period, so a period of 0 never makes a
        // scan due.
        boolean isPeriodicScanDue = false;
        final long periodicScanPeriod = PreferenceStore.getScanPeriod() * 60 * 60 * 1000;
        
        // The reference time falls back from the periodic scan timer to the last scan date and
        // then to the time the scan timer started; when all three are null, isExpired returns
        // false and no scan is due.
        Calendar timestamp = PreferenceStore.getPeriodicScanTimer();
        if (timestamp == null) {
            timestamp = PreferenceStore.getLastScanDate();
            if(timestamp == null){
                    timestamp = PreferenceStore.getScanTimerStarted();
            }
        }
            
        if (DeviceUtils.isExpired(timestamp, periodicScanPeriod)) {
            FileLogger.logDebug("Periodic Scan Timer expired.");
            isPeriodicScanDue = true;
        }
        return isPeriodicScanDue; 
    }
    
    public static String getMsisdn(Context context) {
    
    	// Returns the stored number unless the pending state is 2, in which case the line number
    	// is read fresh through getMsisdnFromLine1 and a null, empty or literal null text becomes
    	// an empty string. In other states the stored value is returned as it is and may be null.
    	String msisdn = PreferenceStore.getStoredMsisd();    
    	if (PreferenceStore.getPendingState() == 2) {
    		// Read the device property fresh.
    		 msisdn = getMsisdnFromLine1(context);
    		 if(TextUtils.isEmpty(msisdn)|| msisdn.equalsIgnoreCase("null")){
    			 msisdn = "";
    		 }
    	}
    	return msisdn;
    }
    
    private static void loadEventCodes () {
        // This order is the order matchEventCode tries; when nothing matches, each call computes
        // 29 HMACs, one for each code added here.
        eventCodes.add(Integer.valueOf(SYSTEM_HEURISTICSCHECK));
        eventCodes.add(Integer.valueOf(AV_FSSCAN_PROGRESS));
        eventCodes.add(Integer.valueOf(FEATURE_APPLICATION));
        eventCodes.add(Integer.valueOf(RULE_THROTTLER_BANDWIDTH));
        eventCodes.add(Integer.valueOf(RULE_THROTTLER_WEBPAGE));
        eventCodes.add(Integer.valueOf(RULE_ALERT_FAILURE));
        eventCodes.add(Integer.valueOf(RULE_ALERT_SUCCESS));
        eventCodes.add(Integer.valueOf(RULE_ALERT));
        eventCodes.add(Integer.valueOf(RULE_SYSTEM));
        eventCodes.add(Integer.valueOf(RULE_FEEDBACK_ALL));
        eventCodes.add(Integer.valueOf(RULE_FEEDBACK));
        eventCodes.add(Integer.valueOf(RULE_UPDATE_AV_SUCCESS));
        eventCodes.add(Integer.valueOf(RULE_UPDATE_AV_FAILURE));
        eventCodes.add(Integer.valueOf(RULE_UPDATE_AV));
        eventCodes.add(Integer.valueOf(RULE_OTHER));
        eventCodes.add(Integer.valueOf(RULE_COMPLIANCE_TAG_ONLY_DISABLE));
        eventCodes.add(Integer.valueOf(RULE_COMPLIANCE_STATUS_CHECK));
        eventCodes.add(Integer.valueOf(RULE_COMPLIANCE_ENFORCEMENT));
        eventCodes.add(Integer.valueOf(RULE_COMPLIANCE_LAPTOPSTATUS));
        eventCodes.add(Integer.valueOf(RULE_COMPLIANCE_TAG_ONLY_ENABLE));
        eventCodes.add(Integer.valueOf(RULE_BROWSER_MODE));
        eventCodes.add(Integer.valueOf(RULE_THROTTLER_WEBPAGE_FAILURE));
        eventCodes.add(Integer.valueOf(RULE_THROTTLER_BANDWIDTH_FAILURE));
        eventCodes.add(Integer.valueOf(RULE_REMOTE_LOG_FAILURE));
        eventCodes.add(Integer.valueOf(RULE_UPDATE_AV_RETRY));
        eventCodes.add(Integer.valueOf(RULE_REDIR));
        eventCodes.add(Integer.valueOf(RULE_PWNED_APP));
        eventCodes.add(Integer.valueOf(RULE_PWNED_DOWNLOAD));
        eventCodes.add(Integer.valueOf(RULE_ALL));
    }
    
    /**
     * True only for an existing directory that lists at least one entry; subdirectories count as
     * entries, and an unreadable directory gives false.
     */
    public static boolean hasFiles(String dirPath) {
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Just print a nice logging friendly date.
     * @return
     */
    private static String currentTimestamp() {
        // Local time, with the same three-space layout as formatTimestamp and appendLogLine.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd   HH:mm:ss");
        return sdf.format(date);
    }

    /**
    * Helper to get the SubscriberID (IMSI on GSM) reliably.
    * @param context
    * @return String (zero length if none can be found) containing the IMSI.
    */
   public static String getImsi(Context context) {
    
    	TelephonyManager tm= (TelephonyManager)
    	     	context.getSystemService(Context.TELEPHONY_SERVICE);
    	String imsi= tm.getSubscriberId();
    	        
    	// Subscriber ids of 10 characters or fewer are rejected along with null and empty ones, so
    	// the result is either longer than 10 characters or an empty string, never null.
    	if (TextUtils.isEmpty(imsi) || imsi.length() <= 10) {
    	    imsi = "";
    	}
    	return imsi;
    }
    
    /**
     * Utility to verify appearance of a possible Mac address.
     * @param input
     * @return
     */
    private static boolean isMacAddress(String input) {
        // Accepts exactly 12 hex digits in either case with no separators, the form getWifiMac
        // stores; a colon-separated address fails the length check before the pattern runs.
        boolean result = false;
        if (TextUtils.isEmpty(input) || input.length() != 12)
        {
            result = false;
        }
        else
        {
            // \p{XDigit} matches 0-9, a-f and A-F, and matches() needs the whole input to fit, so
            // the pattern and the length check above agree.
            Pattern macAddrPattern = Pattern.compile("(\\p{XDigit}){12}");
            Matcher macAddrMatcher = macAddrPattern.matcher(input);
            result = macAddrMatcher.matches();
        }
        return result;
    }
    
    /** 
     * Reads the deprecated Build.VERSION.SDK String as a number.
     * @return
     */
    private static int getSdkVersion() {
        // Build.VERSION.SDK is a decimal string; a value that is not a number makes
        // Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(Build.VERSION.SDK);
    }
    
    /**
    * Helper to get the SIM state.
    * @param context
    * @return the SIM state.
    */
    public static SimState getSimState(Context context) {
        
        // Maps only four platform SIM states across to SimState; anything else starts and stays at
        // SIM_STATE_UNKNOWN.
        TelephonyManager tm= (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        SimState simState=SimState.SIM_STATE_UNKNOWN;
        
        switch (tm.getSimState())
        {
        case  TelephonyManager.SIM_STATE_UNKNOWN :
            simState = SimState.SIM_STATE_UNKNOWN ;
            break;
        case  TelephonyManager.SIM_STATE_ABSENT: 
            simState = SimState.SIM_STATE_ABSENT;
            break;
        case  TelephonyManager.SIM_STATE_NETWORK_LOCKED :
            simState =  SimState.SIM_STATE_NETWORK_LOCKED ;
            break;
        case  TelephonyManager.SIM_STATE_READY :
            simState = SimState.SIM_STATE_READY;
            break;
        // States such as PIN required or PUK required land here and are reported as unknown.
        default:
            break;
        }
        return simState;
    }

    /**
     * Verify that a given String is a certain length.
     * @param input
     * @return true if the expression is of valid length.
     */
    private static boolean isValidLength(String input) {
        // Accepts 6 to 25 characters inclusive; null fails.
        boolean result = true;
        if (input == null || input.length() < 6 || input.length() > 25) {
            result = false;
        }
        return result;
    }
    
    /**
     * Reads the phone number of this phone, falling back to the number
     * stored for the current subscriber id.
     * 
     * @param context Application context.
     * @return phoneNumber The phone number of this phone.
     */
    public static String getMsisdnFromLine1(Context context) {
        
        // Reads the reported line number and removes dashes and spaces, so a 12-character number
        // with two dashes and one space comes out at 9 characters. With a subscriber id available
        // it also keeps the subscriberId: preference for that id in step: a missing line number is
        // replaced by the stored one, and a present one is stored only when none is stored yet.
        String phoneNumber = null;

        TelephonyManager tm = (TelephonyManager)
        context.getSystemService(Context.TELEPHONY_SERVICE);

        phoneNumber = tm.getLine1Number();

        // Other characters, such as a leading plus sign or brackets, are kept.
        if (!TextUtils.isEmpty(phoneNumber)) {
            // strip "-" and " " characters
            String cleanedPhoneNumber = phoneNumber.replace("-", "").replace(" ", "");
            if (!cleanedPhoneNumber.equals(phoneNumber)) {
                FileLogger.logDebug("getMSISD msisd="+phoneNumber+" -> "+cleanedPhoneNumber);
            }
            phoneNumber = cleanedPhoneNumber;
        }

        // Keep track of the phone number by subscriber id.
        String subscriberId = tm.getSubscriberId();
        // Because a present number is saved only into an empty slot, the first number seen for a
        // subscriber id stays stored even if the device later reports another.
        if (!TextUtils.isEmpty(subscriberId)) {
            String storedMsisd = PreferenceStore.getStringPref("subscriberId:"+subscriberId);
            if (TextUtils.isEmpty(phoneNumber)) {
                if (!TextUtils.isEmpty(storedMsisd)) {
                    FileLogger.logDebug("getMSISD recovered msisd="+storedMsisd+" from subscriberId="+subscriberId);
                    phoneNumber = storedMsisd;
                }
            } else {
                if (TextUtils.isEmpty(storedMsisd)) {
                    PreferenceStore.putStringPref("subscriberId:" + subscriberId, phoneNumber);
                    FileLogger.logDebug("getMSISD saved msisd="+phoneNumber+" for subscriberId="+subscriberId);
                }
            }
        }

        return phoneNumber;
    }
    
    /**
     * Check to see if a given String can be parsed as an email
     * address.
     * @param input
     * @return
     */
    private static boolean isValidEmail(String input) {
        boolean result = false;
        if (input != null && input.length() >= 5 && input.length() <= 50) {
            try {
                String allEmail[] = input.split("@");
                if (allEmail.length == 2 && !isBlank(allEmail[0]) && !isBlank(allEmail[1])) {
                    // Just splitting the domain by ".".
                    String splitDot[] = allEmail[1].split("\\.");
                    // String.split drops trailing empty strings, so a domain ending in a dot such
                    // as b. yields one label and fails this length test.
                    if (splitDot.length > 1) {
                        for (int j = 0; j < splitDot.length; j++) {
                            if (isBlank(splitDot[j])) {
                                return false;
                            }
                        }
                        result = true;
                    }
                }
            } catch (Exception sEx) {
            }
        }

        return result;
    }

    /**
     * Helper method to get the SIM serial number.
     * 
     * @param context Application context.
     * @return the SIM serial number.
     */
    public static String getSimSerial(Context context) {
        TelephonyManager tm= (TelephonyManager)
        context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimSerialNumber();
    }
    
    /**
     * Detects null, blank strings and strings containing a space.
     * 
     * @param input The string to be tested.
     * @return true if it has a problem.
     */
    private static boolean isBlank(String input) {
        // Null, text that is empty after trim and any text containing a space all count as blank,
        // so a b returns true even though it has visible characters.
        boolean blankString = false;
        if (input == null)
            return true;
        // trim removes every leading and trailing character up to and including the space
        // character, so a string of tabs alone also counts as blank.
        if (input.trim().equals(""))
            blankString = true;
        // No spaces allowed anywhere in string
        if (input.contains(" "))
            blankString = true;
        return blankString;
    }
 
    /**
     * Updates the stored SIM status by comparing the current IMSI with the stored one,
     * or asks the server for it when a SIM update is pending.
     */
    public static String updateSimStatus(Context context) {
    
        // With the update-SIM preference set, a SoapClient for the SIM-update action starts on a
        // new thread and the method returns null at once without waiting for it. Otherwise the
        // current IMSI is compared with the stored one and a status code is recorded through
        // setPpCodeAge, and the current IMSI, possibly empty, is returned.
        String imsiString = null; 
    	boolean updateSim = PreferenceStore.isUpdateSim();
    
    	// Starting the client on its own thread keeps any network call off the caller's thread.
    	if(updateSim){
    	    FileLogger.logDebug("Getting the sim status");
    	    final SoapClient remClient = new SoapClient(context,
    				SERVICE_ACTION_UPDATE_SIM);
            Thread thread = new Thread(remClient);
            thread.start();
    	}
    	else {
    	    // Codes written below: 0 when there is no IMSI and the stored value is the all-zero
    	    // default, 3 when there is none and the SIM is absent, 4 when unchanged, 1 when a SIM
    	    // replaces the default, 2 when it replaces another SIM.
    	    String oldSim = PreferenceStore.getStoredImsi();
    		imsiString = getImsi(context);
    	    FileLogger.logDebug("updateSimStatus old=" + oldSim + " new=" + imsiString);
    		// With no usable IMSI, a non-default stored value and a SIM present, neither inner
    		// branch runs and no code is written.
    		if (TextUtils.isEmpty(imsiString))
    		{
    			if (oldSim.equals("000000000000000"))
    			{
                                FileLogger.logDebug("IMSI is the default");
    				PreferenceStore.setPpCodeAge(0);
    			}
                        else if(getSimState(context) == SimState.SIM_STATE_ABSENT){
                                FileLogger.logDebug("IMSI is sim removed");
				PreferenceStore.setPpCodeAge(3);
				}
    		}
    		else if (imsiString.equals(oldSim))
    		{
    			// no change
    			PreferenceStore.setPpCodeAge(4);
    		}
    		else
    		{
    			// status has been changed
    			if (oldSim.equals("000000000000000"))
    			{
    				PreferenceStore.setPpCodeAge(1);
    			}
    			else
    			{
    				PreferenceStore.setPpCodeAge(2);
    			}    	    		
    		}
    	}
    	
    	return imsiString;
    }
    
    /**
     * Derives a PBE key from the given passcode.
     * @param secretPasscode Passcode to be encoded.
     * @return Hex string of the derived key.
     */
    private static String derivePbeKey(String secretPasscode) {
        
        // Derives a key from the passcode with PBEWithSHAAnd3KeyTripleDES, a constant salt and 256
        // iterations, and returns the hex of the key's encoded form; any failure gives null.
        String result = null;
        String salt = new String("<PBE_SALT>");
        byte[] utf8salt = salt.getBytes();
        
        int iterations = 256;

        PBEKeySpec pbeKeySpec = new PBEKeySpec(secretPasscode.toCharArray(), utf8salt, iterations);
        try {
            SecretKeyFactory sKeyFactory = SecretKeyFactory.getInstance("PBEWithSHAAnd3KeyTripleDES");
            SecretKey sec = sKeyFactory.generateSecret(pbeKeySpec);
            result = DeviceUtils.toHexString(sec.getEncoded());
            
        } catch (Exception e) {
            
        }
        return result;
    }
    
    /**
     * Hashes a given string using the HMAC-SHA1 algorithm and returns the
     * hashed value as a Hex string.
     * @param saltString Value to be hashed.
     * @return The hashed value of the string as a Hex string.
     */
    private static String hmacHash(String saltString) {
        // Signs the text with HMAC-SHA1 under a constant key and returns lower-case hex, or null
        // after logging any failure, including a null argument, which throws inside the try.
        String result = null;
        
        byte[] key = new String("<HMAC_KEY>").getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_ALGORITHM);
        Mac mac;
        try {
            mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);
    
            byte[] rawHmac = mac.doFinal(saltString.getBytes());
            result = DeviceUtils.toHexString(rawHmac);
        } catch (Exception e) {
            FileLogger.logErrorWithThrowable("Failed to hash the value", e);
        }
        return result;
    }
    
    /**
     * @return if the license has expired or not.
     */
    public static boolean checkLicense(Context context) {
        
        // Returns true when the license is expired. A null date or one at epoch 0 counts as
        // expired; otherwise expired means strictly before now.
        Calendar expDate= PreferenceStore.getExpirationDate();
        boolean expired = true;
        if (!(expDate == null || expDate.getTimeInMillis() == 0)) {
            Calendar now = Calendar.getInstance();
            expired = expDate.getTime().before(now.getTime());
        }
        
        // Status 2 is broadcast only on the change from enabled to expired, so repeated checks
        // while expired do not broadcast again.
        if (PreferenceStore.isApplicationEnabled() && expired) {
            DeviceUtils.broadcastStatus(context, 2);
        }        
        PreferenceStore.setApplicationEnabled(!expired);
          
        // On a valid license the error code and both dismissal flags are reset, so a later expiry
        // or loss of registration can notify the user again.
        if (!expired) {
            PreferenceStore.setMsgReplyErrorCode(0);
            // Remove the "not registered" (12) and "license expired" (9) notifications.
            NotificationHelper.removePulseNotification(
                    context, 12);
        
            NotificationHelper.removePulseNotification(
                        context, 9);
        
            PreferenceStore.setApplicationExpireNotifDismissed(false);
            PreferenceStore.setAppNotRegisteredNotifDismissed(false);
            
        } else {
    
            // License is expired.
            // Display a notification.
            Resources res = context.getResources();
            boolean canSendLicenseExpiredNotification = 
                    res.getBoolean(R.bool.need_license_expired_notification);
            
            // At most one notification is added: the expiry notice when a registration id is
            // stored, or the not-registered notice when none is; each one also needs its own
            // resource flag and no earlier dismissal.
            if (canSendLicenseExpiredNotification
                    && !TextUtils.isEmpty(PreferenceStore.getStoredRegistrationId())
                    && !PreferenceStore.isAppExpireNotifDismissed()) {
                NotificationHelper.addPulseNotification(
                        context,
                        9,
                        0);
            } else if (res.getBoolean(R.bool.need_application_not_registered_notification)
                    && TextUtils.isEmpty(PreferenceStore.getStoredRegistrationId())
                    && !PreferenceStore.isAppNotRegisteredNotifDismissed()) {
                NotificationHelper.addPulseNotification(
                        context,
                        12,
                        0);
            }
        }
        return expired;
    }
     
    public static void cleanupSms(Context context) {
    	
		// A failure is retried once; a second failure is logged and swallowed, and the boolean
		// result of the deletion is not used.
		try {
			deleteSmsMessages(context);
	    } catch (Exception e) {
	        FileLogger.logDebug("SMSCleanup: doSMSCleanUp exception on the first try. Will try again.");
	        try {
	            deleteSmsMessages(context);
	        } catch (Exception ex1) {
	            FileLogger.logErrorWithThrowable("SMSCleanup", ex1);
	        }
	    }   
    }

    private static boolean isDirectory(String dirPath) {
        File dir = new File(dirPath);
        return dir.exists() && dir.isDirectory();
    }

    /**
     * Tests whether this application has been granted the
     * sec.MDM_APP_MGMT permission.
     * 
     * @param context
     * @return true if the permission is granted
     */    
    public static boolean hasMdmPermission(Context context) {
        // Checks this package's own grant through PackageManager.checkPermission; any exception
        // counts as not granted.
        boolean hasPermission = false;
        try {
            if (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
                    "android.permission.sec.MDM_APP_MGMT",
                    context.getPackageName())) {
                hasPermission = true;
            }
        } catch (Exception e) {
            FileLogger.logErrorWithThrowable("Failed to get the application permission", e);
        }
        return hasPermission;
    }
    
    /**
     * If roaming, then check if roaming data is enabled, otherwise
     * assume that they can access data.
     * 
     * @param context
     */
    public static boolean isRoamingAllowed(Context context) {
       // True when not roaming, which includes having no active network, or when roaming data is
       // enabled in preferences.
       return (!isRoaming(context) || (PreferenceStore.isRoamingData()));
    }
    
    /**
     * Writes the list of installed non-system applications to the application log.
     * @param context
     */
    public static void writeInstalledAppsLog(Context context) {
    	// Writes a full log document: XML declaration, a DOCTYPE naming logDTD_1_0.dtd, a header
    	// with the device info elements, the local date and logtype 2, then one event per
    	// user-installed or updated system app under events type 5. The APPLICATION_LOG private
    	// file is replaced on every call, and a write failure is ignored.
    	PackageManager pm= context.getPackageManager();
        // The platform defines PackageManager.GET_UNINSTALLED_PACKAGES with this value; the flag
        // is declared locally and passed to getInstalledApplications.
        final int GET_UNINSTALLED_PACKAGES = 0x00002000;
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(GET_UNINSTALLED_PACKAGES);
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buffer.append("<!DOCTYPE log SYSTEM " +
        		"\"logDTD_1_0.dtd\">");
        buffer.append("<log><header>");
        buffer.append(DeviceUtils.getDeviceInfoHeader(context));
        buffer.append("<date>");
        Date timestamp = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
        buffer.append(fmt.format(timestamp));
        buffer.append("</date><logtype>2</logtype></header><body>");
        buffer.append("<events type=\"5\">");
        if (installedApps != null && installedApps.size() > 0) {
            for (ApplicationInfo ai : installedApps) {
                // Include only non-system or updated system applications
                if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    // Updated system apps are kept even though FLAG_SYSTEM is set, while untouched
                    // system apps are left out. The label goes inside CDATA; the package name is
                    // written as plain text.
                    String appName = ai.loadLabel(pm).toString(); 
                    buffer.append("<event><name><![CDATA[" + appName + "]]></name><dir>" + ai.packageName + "</dir></event>");
                }
            }
        }
        buffer.append("</events></body></log>");
        try {
            writePrivateFile(context, APPLICATION_LOG, new String(buffer), Context.MODE_PRIVATE);
        } catch (IOException e) {
            // Ignore
        }        
    }
    
    /**
     * Builds the control log document.
     * @param context
     * @return String containing all of the Control Log data as an XML document string.
     */
    public static String buildControlLog(Context context) {
        
        // Wraps both control logs in the same log envelope as writeInstalledAppsLog, with logtype
        // 1. File content is inserted as is, so the files must already hold a run of event
        // elements, which is what logEvent writes.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buffer.append("<!DOCTYPE log SYSTEM " +
                "\"logDTD_1_0.dtd\">");
        buffer.append("<log><header>");
        buffer.append(DeviceUtils.getDeviceInfoHeader(context));
        buffer.append("<date>");
        Date timestamp = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
        buffer.append(fmt.format(timestamp));
        buffer.append("</date><logtype>1</logtype>");
        buffer.append("</header><body>");
        // A file that cannot be read, such as one never written, leaves its events element out
        // entirely, while a truncated empty file still yields an empty element; the MSG file goes
        // under type 2 and the GSM file under type 4.
        String controlLog = DeviceUtils.readInternalFile(context, CONTROL_LOG_MSG);
        if (controlLog != null) {
            buffer.append("<events type=\"2\">");
            buffer.append(controlLog);
            buffer.append("</events>");
        }
        controlLog = DeviceUtils.readInternalFile(context, CONTROL_LOG_GSM);
        if (controlLog != null) {
            buffer.append("<events type=\"4\">");
            buffer.append(controlLog);
            buffer.append("</events>");
        }
    
        buffer.append("</body></log>");
        
        return buffer.toString();
    }   
  
    /**
     * Remove all of the logs that had been accumulated. Resets event count.
     * @param context Application context.
     */
    public static void clearControlLogs(Context context) {
    	// Truncates both files and zeroes the counters that isScanThresholdReached reads. If
    	// truncating the first file throws, the second file and both counters keep their old
    	// values.
    	try {
    		writePrivateFile(context, CONTROL_LOG_MSG, null, Context.MODE_PRIVATE);
    		writePrivateFile(context, CONTROL_LOG_GSM, null, Context.MODE_PRIVATE);
            PreferenceStore.setCurrentEvents(0);
            PreferenceStore.setCurrentLogSize(0);
        } catch (IOException ioEx) {
        	// Pass.
        }
    }
    
    public static File[] listGpsFiles(final Context context) {
    	// getDir creates the directory when it is missing, so an empty array is the usual answer
    	// when nothing was saved; listFiles can still return null on an IO error, and that null is
    	// passed back to the caller.
    	File files[] = new File[0];
    	try {                
     		File dir = context.getDir(DIR_GPS, Context.MODE_PRIVATE);
               if (dir.isDirectory()) {
            	   files = dir.listFiles();
                }
            } catch (Exception e) {
            	// Dir exists, but contents could not be listed.
        }			
    	return files;
    }
    
    public static File[] listImageFiles(final Context context) {
    	// Same listing pattern for the directory saveImageLog writes.
    	File files[] = new File[0];
        try {                
            
            File dir = context.getDir(DIR_IMG, Context.MODE_PRIVATE);
           if (dir.isDirectory()) {
        	   files = dir.listFiles();
            }
        } catch (Exception e) {
        	// Dir exists, but contents could not be listed.
    	}			
    	return files;
    }
    
    public static File[] listAvFiles(final Context context) {
    	// Same listing pattern for the directory saveVirusDetections writes.
    	File files[] = new File[0];
        try {                
            
            File dir = context.getDir(DIR_AV, Context.MODE_PRIVATE);
           if (dir.isDirectory()) {
        	   files = dir.listFiles();
            }
        } catch (Exception e) {
        	// Dir exists, but contents could not be listed.
    	}			
    	return files;
    }
    /**
     * Determine whether an attempt to update the AV DB should be made
     * based on the update period (in hours) and the last time the AV DB
     * was updated. A period of 0 means immediately.
     * @param context
     * @return true if the AV DB should be updated.
     */
    public static boolean isUpdateDue(Context context) {
        // No last update date means an update is due. Otherwise the period in hours is added to
        // that date, and a period of 0 or a resulting time at or before now makes it due; a last
        // update 25 hours ago with a period of 24 is due.
        PreferenceStore.initialize(context);
        boolean isUpdateable = false;
        Calendar lastUpdate = PreferenceStore.getLastUpdateDate();
        if (lastUpdate != null) {
            int hours = PreferenceStore.getAutoUpdatePeriod();
            // add changes the Calendar object returned by getLastUpdateDate in place before the
            // comparison.
            lastUpdate.add(Calendar.HOUR, hours);
            if (hours == 0 || lastUpdate.getTime().compareTo(new Date()) <= 0) {
                isUpdateable = true;
            }
        } else {
            isUpdateable = true;
        }
        return isUpdateable;
    }
    
    /**
     * Determines the user-visible update status from the last application
     * update date, which stays current for 30 days.
     * 
     * @param context
     * @return the update status
     */
    public static ScheduleState getAvUpdateStatus(Context context) {
        // Reads the stored application update date: none gives NEVER_RUN, a date at most 30 days
        // old gives OUT_OF_DATE when an update URL is stored and UP_TO_DATE otherwise, and
        // anything older keeps the starting value OVERDUE. A date 31 days back plus 30 days is
        // still before now, so it stays OVERDUE.
        PreferenceStore.initialize(context);
        ScheduleState result = ScheduleState.OVERDUE;

        if (PreferenceStore.getAppUpdateDate() != null) {
            Calendar appUpdate = PreferenceStore.getAppUpdateDate();
            appUpdate.add(Calendar.DATE, 30);
            if (appUpdate.getTime().compareTo(new Date()) >= 0) {
                if (PreferenceStore.hasAppUpdateUrl ()) {
                    result = ScheduleState.OUT_OF_DATE;
                } else {
                    result = ScheduleState.UP_TO_DATE;
                }
            }
        } else {
            result = ScheduleState.NEVER_RUN;
        }
        
        return result;
    }
    
    /**
    * Check to see if the network is connected
    * @param context
    * @return
    */
   public static boolean isNetworkConnected(Context context) {
       // No active network, or one that is still connecting, counts as not connected.
       final ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

       NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
       return activeNetwork != null && activeNetwork.isConnected();
   }
   
   /**
    * Builds one text file from a version line, the database log dump and the activity log, writes
    * it fresh into a folder named after the app on external storage, then copies eight internal
    * log files beside it. Files missing on the internal side are skipped by copyLogFile, and a
    * missing activity log is only logged.
    */
   public static void exportLogs(Context context) {

       String appVersion = context.getString(R.string.app_version_name);       

       JunosDbAdapter junosDb = new JunosDbAdapter(context);
       junosDb.open();
       Cursor curPing = junosDb.queryLogs();
       StringBuffer result = DeviceUtils.cursorToString(curPing);
       curPing.close();
       junosDb.close();

       // Write the log to the external storage

       File file;
       FileOutputStream fos = null;

       String logfile = "app version: " + appVersion + "\n";
       logfile += result.toString();
       try {
           // the activity log, as the logs screen shows it
           logfile += ActivityLog.readLogContents(context);
       } catch (IOException e) {
           FileLogger.logDebug("No activity log to export: " + e);
       }
       // If the folder cannot be created, the write below fails inside its try and is ignored, and
       // the copies that follow fail and are logged one by one.
       File rootDir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));

       if (!rootDir.exists()) {
           rootDir.mkdirs();
       }

       file = new File(rootDir, LogsActivity.DB_LOG_FILE);
       if (file.exists()) {
           file.delete();
       }

       try {

           file.createNewFile();
           fos = new FileOutputStream(file);
           fos.write(logfile.getBytes());
       } catch (IOException ioEx) {
           // ignore
       } finally {
           if (fos != null) {
               try {
                   fos.close();
               } catch (IOException ioEx) {

               }
           }
       }      

       // copy files from internal to external storage
       File externalPath = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
       File internalPath = context.getFilesDir();
       // The two AV logs are copied from the av_logs subfolder of the private files folder, not
       // from the files folder itself.
       File avPath = new File(context.getFilesDir(), DIR_AV_LOGS);

       copyLogFile(context, internalPath, externalPath, FILE_ACTIVITY_LOG, LogsActivity.ACTIVITY_LOG_FILE);       
       copyLogFile(context, internalPath, externalPath, "JunosPulseActivityLog.txt.old", LogsActivity.ACTIVITY_LOG_OLD_FILE);       
       copyLogFile(context, internalPath, externalPath, LogsActivity.EXTRA_LOG_FILE, LogsActivity.EXTRA_LOG_FILE);       
       copyLogFile(context, internalPath, externalPath, LogsActivity.EXTRA_LOG_OLD_FILE, LogsActivity.EXTRA_LOG_OLD_FILE);       
       copyLogFile(context, internalPath, externalPath, "ncsvc.log", "ncsvc.txt");       
       copyLogFile(context, internalPath, externalPath, "ncsvc.log.old", "ncsvc.old.txt");
       copyLogFile(context, avPath, externalPath, LogsActivity.AV_LOG_FILE, LogsActivity.AV_LOG_FILE);
       copyLogFile(context, avPath, externalPath, LogsActivity.AV_LOG_OLD_FILE, LogsActivity.AV_LOG_OLD_FILE);
   }

   /**
    * Deletes each known export by exact name from the app folder on external storage and logs any
    * file that exists but cannot be deleted; the folder itself is kept, and nothing happens when
    * it does not exist.
    */
   public static void deleteExportedLogs(Context context) {

       File file;

       File rootDir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
       if (rootDir.exists()) {
           file = new File(rootDir, LogsActivity.ACTIVITY_LOG_FILE);
           if (file.exists()) {
               if (!file.delete()) {
                   Log.e(context.getPackageName(), "Could not delete" +
                           file.toString() +
                           " from external storage");
               }
           }
           file = new File(rootDir, LogsActivity.ACTIVITY_LOG_OLD_FILE);
           if (file.exists()) {
               if (!file.delete()) {
                   Log.e(context.getPackageName(), "Could not delete" +
                           file.toString() +
                           " from external storage");
               }
           }

           file = new File(rootDir, LogsActivity.DB_LOG_FILE);
           if (file.exists()) {
               if (!file.delete()) {
                   Log.e(context.getPackageName(), "Could not delete" +
                           file.toString() +
                           " from external storage");
               }
           }
           file = new File(rootDir, LogsActivity.EXTRA_LOG_FILE);
           if (file.exists()) {
       	   if (!file.delete()) {
       		   Log.e(context.getPackageName(), "Could not delete" +
       				   file.toString() +
                           " from external storage");
       	   }
           }
           file = new File(rootDir, LogsActivity.EXTRA_LOG_OLD_FILE);
           if (file.exists()) {
       	   if (!file.delete()) {
       		   Log.e(context.getPackageName(), "Could not delete" +
       				   file.toString() +
                           " from external storage");
       	   }
           }
           file = new File(rootDir, "ncsvc.txt");
           if (file.exists()) {
       	   if (!file.delete()) {
       		   Log.e(context.getPackageName(), "Could not delete" +
       				   file.toString() +
                           " from external storage");
       	   }
           }
           file = new File(rootDir, "ncsvc.old.txt");
           if (file.exists()) {
       	   if (!file.delete()) {
       		   Log.e(context.getPackageName(), "Could not delete" +
       				   file.toString() +
                           " from external storage");
       	   }
           }
           // logcat.txt is removed along with the files that exportLogs writes.
           file = new File(rootDir, "logcat.txt");
           if (file.exists()) {
       	   if (!file.delete()) {
       		   Log.e(context.getPackageName(), "Could not delete" +
       				   file.toString() +
                           " from external storage");
       	   }
           }
       	file = new File(rootDir, LogsActivity.AV_LOG_FILE);
       	if (file.exists()) {
       		if (!file.delete()) {
       			Log.e(context.getPackageName(), "Could not delete" +
       					file.toString() +
       					" from external storage");
       		}
       	}
       	file = new File(rootDir, LogsActivity.AV_LOG_OLD_FILE);
       	if (file.exists()) {
       		if (!file.delete()) {
       			Log.e(context.getPackageName(), "Could not delete" +
       					file.toString() +
       					" from external storage");
       		}
       	}
       }
   }
	/**
	 * Reads the sticky battery broadcast the same way getBatteryLevel does, with a null receiver
	 * and no registration left behind.
	 */
	public static boolean isPowerConnected(Context context) {
		boolean isPowerConnected = false;
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			// Only AC and USB count as connected, so any other plug value, such as wireless
			// charging or the -1 default for a missing extra, gives false.
			int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			boolean connectedToPower = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
			boolean connectedToUsb = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
			FileLogger.logDebug("Power Connected Status: "+"AC Power: "+connectedToPower+" USB Connected: "+connectedToUsb);
			isPowerConnected = connectedToPower || connectedToUsb;
		}
		return isPowerConnected;
	}

}
