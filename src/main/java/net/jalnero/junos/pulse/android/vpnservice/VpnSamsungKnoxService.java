/*
 * Runs a bound Android service that lets a verified caller manage VPN profiles through the binder
 * stub mBinder: it creates, reads, lists and removes profiles, changes the FIPS flag, and starts,
 * stops and polls the connection. Each profile is a row in the profile database plus preference
 * entries keyed by the MD5 of "callerPackage:profileName" with suffixes such as ":prof", ":pass"
 * and ":cmd". Nearly every binder entry calls verifyCaller first, which resets mCallerPkgName and
 * mErrorString; these instance fields carry the result of the latest call, and getErrorString,
 * which skips verification, reports that result afterwards. Connection progress lives in static
 * volatile fields written through setVpnStatus and setAuthFailedString, and getState and
 * getErrorString read them. Every database access in this file holds JunosDbAdapter.LOCK and
 * closes the adapter in a finally block.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.a.a.a_2;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.security.KeyChain;
import android.text.TextUtils;

import com.sec.a.a.a.a.a.b;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.NetUtil;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse.android.vpn.StartCallback;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public Impl method returns a numeric or object result and also leaves a message in
 * mErrorString. A client reads that message with a separate getErrorString call, so the instance
 * fields act as a one-slot result channel between consecutive binder calls.
 */
public class VpnSamsungKnoxService extends Service
{
    /**
     * Messages that the validation and database paths below put into mErrorString, and that
     * getErrorStringImpl returns word for word. ERR_NO_ERROR also works as a marker: only when it
     * is the current message does getErrorStringImpl fall through to the connection-status
     * messages.
     */
    public static final String ERR_JSON_PROFILE_EMPTY = "Empty JSON profile";
    public static final String ERR_PROFILE_NAME_EMPTY = "Profile name is empty";
    public static final String ERR_THIS_PROFILE_HAS_ACTIVE_VPN_SESSION = "An active VPN session already exists for this profile";
    public static final String ERR_PROFILE_NOT_FOUND = "VPN profile not found";
    public static final String ERR_ADD_PROFILE_FAILED = "Failed to add the profile to DB";
    public static final String ERR_DATABASE_EXCEPTION = "Exception accessing profile DB";
    public static final String ERR_NO_ACTIVE_VPN_SESSION = "An active VPN session with the profile name does not exist";
    public static final String ERR_EULA_NOT_ACCEPTED = "The user has not yet accepted EULA";
    public static final String ERR_EXCEPTION_PARSING_JSON_STRING = "Exception parsing JSON profile";
    public static final String ERR_JSON_PROFILE_NO_NAME = "\"profileName\" missing in JSON profile";
    public static final String ERR_JSON_PROFILE_NO_HOST = "\"host\" missing in JSON profile";
    public static final String ERR_USERNAME_PASSWORD_NOT_EXPECTED = "Username or password is not expected when isUserAuthEnabled is false";
    public static final String ERR_PROFILE_ALREADY_EXISTS = "VPN profile already exists";
    public static final String CALLER_CANNOT_BE_VERIFIED = "Calling app access to the API cannot be verified";
    public static final String ERR_JSON_PROFILE_NO_ROUTE_TYPE = "\"vpn_route_type\" missing in JSON profile";
    public static final String ERR_JSON_PROFILE_BAD_ROUTE_TYPE = "\"vpn_route_type\" value unexpected";
    public static final String ERR_AUTHENTICATION_TYPE_NOT_SUPPORTED = "The specified authentication_type value is not supported";
    public static final String ERR_ALIAS_NAME_NOT_PROVIDED = "Alias name is expected when authentication_type=1";
    public static final String ERR_TOKEN_NOT_PROVIDED = "SafeNetSoftToken or RSASoftToken is expected when authentication_type=6";
    public static final String ERR_CERT_AND_CERTALIAS_COEXIST = "Certificate and certificate alias cannot coexist";
    public static final String ERR_CERT_ALIAS_NOT_FOUND_IN_KEYSTORE = "Certificate alias not found in Android keystore";
    public static final String ERR_CERT_ALIAS_NOT_SUPPORTED = "Certificate alias not supported by the OS";
    public static final String ERR_JSON_PROFILE_UNEXPECTED_VPN_TYPE = "\"vpn_type\" unexpected (expecting \"ssl\") in JSON profile";
    public static final String ERR_OPTION_NOT_SUPPORTED = "The requested action is not supported";
    public static final String ERR_NO_NETWORK = "There is no network connectivity to perform the requested action";
    public static final String ERR_OTHER_PROFILE_HAS_ACTIVE_VPN_SESSION = "An active VPN session already exists for another profile";
    public static final String ERR_VPN_SERVICE_NOT_STARTED = "Service is being started, please try again after a few seconds";
    public static final String ERR_ACTIVE_PROFILE_CANNOT_BE_REMOVED = "VPN profile is active; it cannot be removed";
    public static final String ERR_DELETE_PROFILE_FAILED = "Failed to delete the profile from DB";
    public static final String ERR_NO_ERROR = "No Error";

    /**
     * Values held in sVpnStatus. They are only compared for equality and never ordered, so
     * VPN_STATUS_NOT_IN_AUTH being numbered out of sequence has no effect in this file.
     */
    public static final int VPN_STATUS_UNKNOWN = 0;
    public static final int VPN_STATUS_START_AUTH = 1;
    public static final int VPN_STATUS_START_RESTORE = 2;
    public static final int VPN_STATUS_AUTH_FAILED = 3;
    public static final int VPN_STATUS_VPN_NOT_AVAILABLE = 4;
    public static final int VPN_STATUS_NOT_IN_AUTH = 8;
    public static final int VPN_STATUS_START_NCSVC_CALLED = 5;
    public static final int VPN_STATUS_START_NCSVC_RETURNED = 6;
    public static final int VPN_STATUS_SIGNED_OUT = 7;

    /**
     * Prefix that getErrorStringImpl puts in front of an AUTH_FAIL_ string or sAuthFailedString
     * when sVpnStatus reports a failed or ended connection.
     */
    private static final String VPN_NOT_ESTABLISHED = "VPN Not Established: ";
    /**
     * Human-readable failure reasons. In this file, getErrorStringImpl uses
     * AUTH_FAIL_NOT_VPN_CAPABLE, AUTH_FAIL_START_NCSVC_FAILED, AUTH_FAIL_SIGNED_OUT and
     * AUTH_FAIL_INTERNAL_ERROR as fallbacks when no specific reason was recorded.
     */
    public static final String AUTH_FAIL_MAX_SESSIONS_EXCEEDED = "Too Many Sessions";
    public static final String AUTH_FAIL_CREDENTIALS = "Authentication Failed";
    public static final String AUTH_FAIL_CERT_STORE = "Failulre Accessing Android's Credential Storage";
    public static final String AUTH_FAIL_HOSTNAME = "Hostname Denied";
    public static final String AUTH_FAIL_ADDRESS_BLOCKED = "Address Blocked";
    public static final String AUTH_FAIL_ADDRESS_DENIED = "Address Denied";
    public static final String AUTH_FAIL_WRONG_CERT = "Wrong Certificate";
    public static final String AUTH_FAIL_POST_AUTH = "Post Authentication Error";
    public static final String AUTH_FAIL_CCFAIL = "Install Failed";
    public static final String AUTH_FAIL_AUTH_DENIED = "Authentication Denied";
    public static final String AUTH_FAIL_AUTH_SERVER = "Not Authenticated";
    public static final String AUTH_FAIL_PASSWORDEXPIRATION = "Password Expired";
    public static final String AUTH_FAIL_SIGNED_OUT = "User Signed Out";
    public static final String AUTH_FAIL_ADMIN_DISABLED = "Disabled by Admin";
    public static final String AUTH_FAIL_ACCOUNT_DISABLED = "Account Disabled";
    public static final String AUTH_FAIL_INTERNAL_ERROR = "Internal Error";
    public static final String AUTH_FAIL_TOO_MANY = "Too Many Sessions";
    public static final String AUTH_FAIL_NOT_VPN_CAPABLE = "Device Not VPN Capable";
    public static final String AUTH_FAIL_SSL_V3_REQUIRED = "SSL v3 Required";
    public static final String AUTH_FAIL_SSL_STRONG_REQUIRED = "SSL Stronger Ciphers Required";
    public static final String AUTH_FAIL_VPN_NOT_ENABLED = "VPN Not Enabled";
    public static final String AUTH_FAIL_USER_PERMISSION = "VPN Permission Not Granted By User";
    public static final String AUTH_FAIL_UNLICENSED = "Feature Not Licensed";
    public static final String AUTH_FAIL_INVALID_CERT = "Certificate Not From A Trusted Authority";
    public static final String AUTH_FAIL_MISSING_OR_INVALID_CERT = "Certificate Missing or Invalid";
    public static final String AUTH_FAIL_AUTH_REQUIRED = "Authentication Required";
    public static final String AUTH_FAIL_USER_DECLINED_CERT = "User Rejected Untrusted Server Certificate";
    public static final String AUTH_FAIL_CHANGE_PASSWORD = "Password Change Required";
    public static final String AUTH_FAIL_BROWSER_DENIED = "Browser Denied";
    public static final String AUTH_FAIL_ACCESS_DENIED = "Access Denied";
    public static final String AUTH_FAIL_REVOKED_CERT = "Certificate Revoked";
    public static final String AUTH_FAIL_NO_ROLE = "No Role";
    public static final String AUTH_FAIL_SHORT_PASSWORD = "Password Too Short";
    public static final String AUTH_FAIL_START_NCSVC_FAILED = "Failed to Start VPN Tunnel";
    public static final String AUTH_FAIL_ACCOUNT_EXPIRED = "Account Expired";

    private static final String TAG = "KNOX";
    /**
     * Package name that verifyCaller assigns to system and root callers. createConnectionImpl
     * enforces its strict vpn_route_type rules only when mCallerPkgName equals this value.
     */
    private static final String KNOX_FRAMEWORK = "KnoxFramework";
    /**
     * Caller package that createConnectionImpl exempts from the rule that non-framework callers
     * may only send route type 0.
     */
    private static final String KNOX_TEST_APP = "net.jalnero.dao.mdmtestclient";

    /**
     * Results of getStateImpl. STATE_CONNECTING is its starting value, so any combination that
     * getStateImpl does not match reports connecting.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_DISCONNECTING = 3;
    private static final int STATE_CONNECTED = 4;
    private static final int STATE_FAILED = 5;
    private static final int STATE_DELETED = 6;

    /**
     * Connection status shared by all instances and threads. It is static and volatile because
     * startConnectionImpl, the stop polling loop and callers of setVpnStatus read and write it
     * without a common lock.
     */
    private static volatile int sVpnStatus = VPN_STATUS_UNKNOWN;
    /**
     * First failure reason recorded since the last real start. setAuthFailedString keeps only the
     * first value, and startConnectionImpl empties it before it launches a new sign-in.
     */
    private static volatile String sAuthFailedString = "";
    /**
     * Wall-clock time in milliseconds of the last start that actually launched SignInActivity.
     * Both the 5000 ms debounce in startConnectionImpl and the idle check in getStateImpl measure
     * from this value.
     */
    private static volatile long sStartConnectionCallTime = 0;
    /**
     * MD5 hex digests of "package:signature" that verifyCaller accepts. The static initializer
     * below fills this list once.
     */
    private static List sAllowedMD5 = new Vector();

    /**
     * Set in onCreate. Every Impl method uses these fields, so no binder call may be served before
     * onCreate has run.
     */
    public JunosApplication mApplication;
    public JunosDbAdapter mDbAdapter;

    /**
     * Result message of the latest binder call. verifyCaller resets it at the start of each call,
     * and getErrorStringImpl returns it afterwards.
     */
    String mErrorString = ERR_NO_ERROR;
    /**
     * Caller package resolved by verifyCaller. Together with the profile name it forms the
     * preference keys, and it scopes most findProfileId lookups.
     */
    public String mCallerPkgName = "";

    static
    {
        // Runs when the class loads, so JunosApplication.getInstance() must already return the
        // application. The resource strings are copied into the Vector so verifyCaller can test
        // membership with contains().
        Resources res = JunosApplication.getInstance().getResources();
        String[] allowedMD5 = res.getStringArray(R.array.vpn_profile_allowed_package_md5);
        for(int i=0; i < allowedMD5.length; ++i)
            sAllowedMD5.add(allowedMD5[i]);
    }

    /* Function to check whether the alias exists */
    private boolean aliasExists(String fullUrl, String aliasName){

        // The alias counts as present only when KeyChain returns a non-empty certificate chain and
        // a private key for it. A null or empty chain, or a null key, makes the result false.
        boolean aliasExists = true;
        try{
            X509Certificate[] certChain =  KeyChain.getCertificateChain(this.mApplication, aliasName);
            PrivateKey privKey =     KeyChain.getPrivateKey(this.mApplication, aliasName);
            if(certChain == null || certChain.length <= 0 || privKey == null){
                FileLogger.logDebug("Alias does not exist: "+aliasName);
                aliasExists =  false;
            }
        }catch (Exception e){
            FileLogger.logDebug("aliasExists Exception: "+e);
        }

        return aliasExists;
    }


    final String checkProfileName(String profileName)
    {
        // Blank names, including names that are all whitespace, set ERR_PROFILE_NAME_EMPTY and
        // return null. Callers treat null as failure and log mErrorString. A valid name is
        // returned untrimmed, so " vpn " is looked up with its spaces.
        if(profileName == null || TextUtils.isEmpty(profileName.trim()))
        {
            mErrorString = ERR_PROFILE_NAME_EMPTY;

            return null;
        }

        return profileName;
    }

    final int getFipsMode(String profileName)
    {
        // -1 is returned when the profile is missing or the database fails; in both cases
        // mErrorString says why.
        int fipsMode = -1;

        // The adapter is opened and closed while holding the shared LOCK, so no other thread
        // closes it in the middle of a query. The finally block closes it even after an
        // SQLException.
        synchronized(JunosDbAdapter.LOCK) {
            mDbAdapter.open();
            try
            {
                long profileId = mDbAdapter.findProfileId(profileName, mCallerPkgName);
                if(profileId < 0)
                {
                    mErrorString = ERR_PROFILE_NOT_FOUND;
                    FileLogger.logDebug("getFipsMode: " + mErrorString);
                }
                else
                {
                    // The id comes from the database, but the profile object comes from the
                    // application's in-memory list. A row that syncProfilesToApp has not loaded
                    // yet therefore gives null here and is reported as not found.
                    VpnProfile profile = mApplication.getProfile(profileId);
                    if(profile == null) {
                        mErrorString = ERR_PROFILE_NOT_FOUND;
                        FileLogger.logDebug("getFipsMode: " + mErrorString);
                    }
                    else {
                        int flags = profile.getFlags();
                        FileLogger.logDebug("getFipsMode: flags=" + flags);
                        // Bit 0x40 gives the answer. Example: flags 114 gives 114 & 0x40 = 64, so
                        // the result is 1; flags 50 gives 0, so the result is 0.
                        fipsMode = (flags & 0x40) != 0 ? 1 : 0;
                    }
                }
            }
            catch(SQLException e)
            {
                mErrorString = ERR_DATABASE_EXCEPTION;
                FileLogger.logDebug("getFipsMode SQL Exception: " + e);
            }
            finally
            {
                mDbAdapter.close();
            }
        }

        return fipsMode;
    }

    final long getProfileId(String profileName)
    {
        // Returns the database id of the caller's profile, or -1 when it is not found or an
        // SQLException occurs. Only the failure paths change mErrorString, so a successful lookup
        // keeps the message set by verifyCaller.
        long profileId = -1;
        synchronized(JunosDbAdapter.LOCK) {
            mDbAdapter.open();
            try
            {
                profileId = mDbAdapter.findProfileId(profileName, mCallerPkgName);
                if(profileId < 0)
                {
                    mErrorString = ERR_PROFILE_NOT_FOUND;
                }
            }
            catch(SQLException e)
            {
                FileLogger.logDebug("stopConnection SQL exception " + e);
                mErrorString = ERR_DATABASE_EXCEPTION;
            }
            finally
            {
                mDbAdapter.close();
            }
        }

        return profileId;
    }

    private boolean restoreExistingVpnSession(String profileName)
    {
        boolean retVal = false;

        return retVal;

    }

    private String sanitizeJSONProfile(String profile)
    {
        // Blanks the value after every "password" occurrence so the JSON can be logged. For each
        // match it skips to the next ':' and then to the next '"', and deletes up to the following
        // '"'. Example: {"password":"abc","password2":"xy"} becomes
        // {"password":"","password2":""}; password2 matches too because only the prefix is
        // searched.
        StringBuffer sb = new StringBuffer(profile);
        int beginIndex = 0;
        int endIndex = 0;
        for(int i=0; i < sb.length();)
        {
            int passwordIdx = sb.indexOf("password", i);
            if(passwordIdx < 0)
                break;

            int charPos = passwordIdx + 8;  //Password keyword's length is 8
            while(  charPos < sb.length() && (char)sb.charAt(charPos) != ':')
                charPos++;

            while(  charPos < sb.length()  && (char)sb.charAt(charPos) != '"')
                charPos++;

            // If no colon or quote follows, charPos reaches the length, so beginIndex is one past
            // the end. Nothing is deleted and the loop ends.
            beginIndex = charPos + 1;

            endIndex = beginIndex;
            while( endIndex < sb.length() && (char)sb.charAt(endIndex) != '"')
                endIndex++;

            if(endIndex > beginIndex)
                sb.delete(beginIndex, endIndex);

            // Resuming just after the opening quote of the now-empty value moves the search past
            // this match, so the loop always advances.
            i = beginIndex;
        }

        return sb.toString();
    }

    public static void setAuthFailedString(String authFailedString)
    {
        // Keeps only the first reason. Once the field is non-empty, later reasons are logged and
        // dropped until startConnectionImpl clears it. Example: "Password Expired" followed by
        // "User Signed Out" leaves "Password Expired".
        if(TextUtils.isEmpty(sAuthFailedString))
            sAuthFailedString = authFailedString;
        else
            FileLogger.logDebug("Not replacing " + sAuthFailedString + " by " +  authFailedString);

    }

    public static void setVpnStatus(int vpnStatus)
    {
        FileLogger.logDebug("setVpnStatus status=" + vpnStatus + " curr status=" + sVpnStatus);
        // Every status except VPN_STATUS_NOT_IN_AUTH replaces the current one. NOT_IN_AUTH is
        // accepted only while the status is VPN_STATUS_START_AUTH, so a NOT_IN_AUTH that arrives
        // after, for example, SIGNED_OUT is ignored.
        if(vpnStatus != VPN_STATUS_NOT_IN_AUTH || sVpnStatus == VPN_STATUS_START_AUTH)
            sVpnStatus = vpnStatus;
    }

    final boolean updateProfile(String profileName, boolean enableFipsMode)
    {
        // Changes only the FIPS bit. The row is rewritten with every other field copied from the
        // in-memory profile, and the same values are then mirrored into the application with
        // saveSession. Returns true only when the lookup and the database update both succeed.
        boolean ret = false;
        synchronized(JunosDbAdapter.LOCK) {
            mDbAdapter.open();
            try
            {
                long profileId = mDbAdapter.findProfileId(profileName, mCallerPkgName);
                if(profileId < 0)
                {
                    mErrorString = ERR_PROFILE_NOT_FOUND;
                    FileLogger.logDebug("updateProfile: " + mErrorString);
                }
                else
                {
                    VpnProfile profile = mApplication.getProfile(profileId);
                    if(profile == null) {
                        mErrorString = ERR_PROFILE_NOT_FOUND;
                        FileLogger.logDebug("updateProfile: " + mErrorString);
                    }
                    else
                    {
                        // Example: flags 18 with enableFipsMode true becomes 18 | 0x40 = 82; flags
                        // 82 with false becomes 82 & ~0x40 = 18.
                        int flags = profile.getFlags();

                        // 0x40 is the FIPS mode flag
                        if(enableFipsMode)
                            flags |= 0x40;
                        else
                            flags &= ~0x40;

                        // The update result is checked before saveSession, so the in-memory copy
                        // changes only after the row has been written.
                        if(!mDbAdapter.updateProfile(profileId,
                                profile.getDisplayName(),
                                profile.getUrl(),
                                profile.getUsername(),
                                profile.getRealm(),
                                profile.getRole(),
                                profile.getToken(),
                                profile.getPassword(),
                                flags,
                                null,
                                profile.getSecret(), profile.getHost()))
                        {
                            mErrorString = ERR_DATABASE_EXCEPTION;
                            FileLogger.logDebug("updateProfile: " + mErrorString);
                        }
                        else
                        {
                            mApplication.saveSession(profileId,
                                    profile.getDisplayName(),
                                    profile.getUrl(),
                                    profile.getUsername(),
                                    profile.getRealm(),
                                    profile.getRole(),
                                    profile.getToken(),
                                    profile.getPassword(),
                                    flags,
                                    null,
                                    profile.getSecret(),
                                    profile.getHost());
                            ret = true;
                        }



                    }
                }

            }
            catch(SQLException e)
            {
                mErrorString = ERR_DATABASE_EXCEPTION;
                FileLogger.logDebug("updateProfile SQL exception: " + e);
            }
            finally
            {
                mDbAdapter.close();
            }
        }
        return ret;
    }

    public int createConnectionImpl(String jsonProfile)
    {
        // Validates the JSON profile in a fixed order and returns 1 with mErrorString set at the
        // first failed check. On success it inserts a database row plus preference entries and
        // returns 0. The parsing stage fills only locals and a VpnCommand, so nothing is persisted
        // before the JSON checks pass.
        int retval = 1;
        String profileName;
        int vpnRouteType   = -1;
        String vpnType   = "";
        boolean isUserAuthEnabled  = false;
        String host   = "";

        if(!verifyCaller())
        {
            retval = 1;
        }
        else if(TextUtils.isEmpty(jsonProfile))
        {
            mErrorString = ERR_JSON_PROFILE_EMPTY;
            FileLogger.logDebug("createConnection: " + mErrorString);
            retval = 1;
        }
        else
        {
            net.jalnero.junos.pulse.android.vpnprofile.VpnCommand info =
                    new net.jalnero.junos.pulse.android.vpnprofile.VpnCommand();
            int authType = -1;
            String username = "";
            String password = "";
            String username2 = "";
            String password2 = "";
            String certAlias = "";
            int fipsEnabled = -1;

            String certRef = null;
            String keyRef = null;
            // Initial flag bits. Later steps OR in 32 for route type 1, 0x40 for FIPS, and 4 or 8
            // for certificates. Example: route type 1 with fips_mode 1 gives 18 | 32 | 0x40 = 114.
            int flags = 18;

            try
            {
                //JSON object structure:
                //{"KNOX_VPN_PARAMETERS":{"profile_attribute":{"profileName":"name","vpn_route_type":VALUE,"host":
                //<authServer>","isUserAuthEnabled":"true","vpn_type":"ssl"},"ssl":{"basic":{"username":"<username>","password":"<password>",
                //"authentication_type":VALUE,"fips_mode":VALUE}},"vendor":{"realm":"","role":"","password2":"",
                //"username2":"","SafeNetSoftToken":"<token>","RSASoftToken":"<token>","certAlias":"PulsevpnKeyCertAlias"}}}

                JSONObject root = new JSONObject(jsonProfile);
                JSONObject params = null;
                // Either wrapper key is accepted. When both are present, KNOX_VPN_PARAMETERS wins
                // because it is tested first.
                if(root.has("KNOX_VPN_PARAMETERS"))
                    params = root.getJSONObject("KNOX_VPN_PARAMETERS");
                else if(root.has("MDM_VPN_PARAMETERS"))
                    params = root.getJSONObject("MDM_VPN_PARAMETERS");
                else
                {
                    mErrorString = ERR_EXCEPTION_PARSING_JSON_STRING;
                    FileLogger.logDebug("Neither KNOX_VPN_PARAMETERS nor MDM_VPN_PARAMETERS present");
                    return retval;
                }

                JSONObject profile_attribute = null;
                if(params != null && params.has("profile_attribute")) {
                    profile_attribute = params.getJSONObject("profile_attribute");
                }
                else
                {
                    mErrorString = ERR_EXCEPTION_PARSING_JSON_STRING;
                    FileLogger.logDebug("profile_attribute not present");
                    return retval;
                }

                // A missing profileName and a blank one both end at ERR_JSON_PROFILE_NO_NAME
                // below.
                if(profile_attribute.has("profileName"))
                    profileName = profile_attribute.getString("profileName");
                else
                    profileName = null;

                if(profileName == null || TextUtils.isEmpty(profileName.trim()))
                {
                    mErrorString = ERR_JSON_PROFILE_NO_NAME;
                    FileLogger.logDebug("createConnection: " + mErrorString);
                    return retval;
                }

                // vpnRouteType stays -1 when the key is absent, and the checks below treat -1 as
                // "not given". A non-numeric value makes getInt throw a JSONException, which the
                // catch below reports as a parse error.
                if( profile_attribute.has("vpn_route_type"))
                    vpnRouteType = profile_attribute.getInt("vpn_route_type");

                // For the framework caller the route type is required and must be 0 or 1. Other
                // callers may omit it or send 0; any other value, including 1, is rejected unless
                // the caller is KNOX_TEST_APP. Example: an ordinary app that sends 1 gets
                // ERR_JSON_PROFILE_BAD_ROUTE_TYPE.
                if(KNOX_FRAMEWORK.equals(mCallerPkgName))
                {
                    if(vpnRouteType == -1)
                    {
                        mErrorString = ERR_JSON_PROFILE_NO_ROUTE_TYPE;
                        FileLogger.logDebug("createConnection: " + mErrorString);
                        return retval;
                    }

                    if((vpnRouteType != 0) && (vpnRouteType != 1))
                    {
                        mErrorString = ERR_JSON_PROFILE_BAD_ROUTE_TYPE;
                        FileLogger.logDebug("createConnection: " + mErrorString + " vpnRouteType=" + vpnRouteType);
                        return retval;
                    }
                }
                else if(vpnRouteType != -1 && vpnRouteType != 0 && !KNOX_TEST_APP.equals(mCallerPkgName))
                {
                    mErrorString = ERR_JSON_PROFILE_BAD_ROUTE_TYPE;
                    FileLogger.logDebug("createConnection: " + mErrorString + " vpnRouteType=" + vpnRouteType);
                    return retval;
                }

                // vpn_type is optional, but when it is present it must equal "ssl", ignoring case.
                if(profile_attribute.has("vpn_type"))
                {
                    vpnType = profile_attribute.getString("vpn_type");
                    if(!vpnType.equalsIgnoreCase("ssl"))
                    {
                        mErrorString = ERR_JSON_PROFILE_UNEXPECTED_VPN_TYPE;
                        FileLogger.logDebug("createConnection: " + mErrorString + " vpnType=" + vpnType);
                        return retval;
                    }
                }

                // A missing isUserAuthEnabled leaves the value false, which forbids a username or
                // password further down.
                if(profile_attribute.has("isUserAuthEnabled"))
                    isUserAuthEnabled = profile_attribute.getBoolean("isUserAuthEnabled");


                if(profile_attribute.has("host"))
                    host = profile_attribute.getString("host");
                else
                    host = null;

                if(host != null)
                    host = host.trim();


                // An empty or whitespace-only host is rejected. Any other host is lowercased, and
                // the intranet_https string resource is prepended unless the host already starts
                // with that resource or the intranet_http one.
                if(TextUtils.isEmpty(host))
                {
                    mErrorString = ERR_JSON_PROFILE_NO_HOST;
                    FileLogger.logDebug("createConnection: " + mErrorString);
                    return retval;
                }
                else
                {
                    host = host.toLowerCase();
                    if(!host.startsWith(getString(R.string.intranet_https)) &&
                            !host.startsWith(getString(R.string.intranet_http)))
                        host = getString(R.string.intranet_https) + host;
                }

                info.connectionName = profileName;
                info.url = host;

                // The password stays in a local rather than in info. It is written only to
                // preferences after the insert, and never to the database row.
                if(params.has("ssl"))
                {
                    JSONObject ssl = params.getJSONObject("ssl");
                    if(ssl.has("basic"))
                    {
                        JSONObject basic = ssl.getJSONObject("basic");

                        if(basic.has("username"))
                            info.username = basic.getString("username");

                        if(basic.has("password"))
                            password = basic.getString("password");

                        if(basic.has("username2"))
                            username2 = basic.getString("username2");

                        if(basic.has("password2"))
                            password2 = basic.getString("password2");

                        if(basic.has("authentication_type"))
                            authType = basic.getInt("authentication_type");

                        if(basic.has("fips_mode"))
                            fipsEnabled = basic.getInt("fips_mode");

                    }
                }

                // vendor is parsed after ssl, so username2 and password2 from vendor override the
                // ones read from ssl.basic.
                if(params.has("vendor"))
                {
                    JSONObject vendor = params.getJSONObject("vendor");
                    if(vendor.has("realm"))
                        info.realm = vendor.getString("realm");

                    if(vendor.has("role"))
                        info.role = vendor.getString("role");

                    if(vendor.has("username2"))
                        username2 = vendor.getString("username2");

                    if(vendor.has("password2"))
                        password2 = vendor.getString("password2");

                    if(vendor.has("certAlias"))
                        info.aliasName = vendor.getString("certAlias");

                    if(vendor.has("SafeNetSoftToken"))
                    {
                        String tokenValue = vendor.getString("SafeNetSoftToken");
                        if(!TextUtils.isEmpty(tokenValue))
                        {
                            info.privateKey = tokenValue;
                            info.certificate = "Token_SafeNet";
                        }
                    }

                    // RSASoftToken is read after SafeNetSoftToken, so when both are non-empty the
                    // RSA token replaces the SafeNet one. The "Token_" marker in info.certificate
                    // is what the authentication_type 6 check and the certificate step below look
                    // for.
                    if(vendor.has("RSASoftToken"))
                    {
                        String tokenValue = vendor.getString("RSASoftToken");
                        if(!TextUtils.isEmpty(tokenValue))
                        {
                            info.privateKey = tokenValue;
                            info.certificate = "Token_RSA";
                        }
                    }
                }

                // With user authentication off, a supplied username or password is treated as an
                // error rather than being silently dropped.
                if(!isUserAuthEnabled)
                {
                    if(!TextUtils.isEmpty(info.username) || !TextUtils.isEmpty(password))
                    {
                        mErrorString = ERR_USERNAME_PASSWORD_NOT_EXPECTED;
                        FileLogger.logDebug("createConnection: " + mErrorString);
                        return retval;
                    }
                }

                // authentication_type 1 needs a certAlias, 6 needs a soft token, and any other
                // positive value is unsupported. A value of 0, a negative value, or no value
                // passes without extra checks.
                if(authType == 1)
                {
                    if(TextUtils.isEmpty(info.aliasName))
                    {
                        mErrorString = ERR_ALIAS_NAME_NOT_PROVIDED;
                        FileLogger.logDebug("createConnection: " + mErrorString);
                        return retval;
                    }
                }
                else if(authType == 6)
                {
                    if(TextUtils.isEmpty(info.certificate) || !info.certificate.startsWith("Token_"))
                    {
                        mErrorString = ERR_TOKEN_NOT_PROVIDED;
                        FileLogger.logDebug("createConnection: " + mErrorString);
                        return retval;
                    }
                }
                else if(authType > 0)
                {
                    mErrorString = ERR_AUTHENTICATION_TYPE_NOT_SUPPORTED;
                    FileLogger.logDebug("createConnection: " + mErrorString);
                    return retval;
                }

                // Bit 32 records route type 1 in the stored flags.
                if(vpnRouteType == 1)
                {
                    flags |= 32;
                }

                // 0x40 is the FIPS mode flag
                if(fipsEnabled > 0)
                    flags |= 0x40;
            }
            catch(JSONException e)
            {
                // Password values are blanked by sanitizeJSONProfile before the profile text is
                // written to the log.
                mErrorString = ERR_EXCEPTION_PARSING_JSON_STRING;
                FileLogger.logDebug("Error parsing JSON Profile\n" + sanitizeJSONProfile(jsonProfile) + "\nException: "+e);
                return retval;
            }
            catch(Exception e)
            {
                // Any other exception from the parsing block is reported the same way, so no parse
                // failure escapes the binder call.
                mErrorString = ERR_EXCEPTION_PARSING_JSON_STRING;
                FileLogger.logDebug("Error parsing JSON Profile\n" + sanitizeJSONProfile(jsonProfile) + "\nException: "+e);
                return retval;
            }

            // A certificate with a private key that is not a token marker is stored in preferences
            // under ":cert" and ":key" keys derived from the caller and profile name. The row then
            // holds only those key names, and bit 4 is set. Token markers go into the row directly
            // as the key and certificate references.
            if(!TextUtils.isEmpty(info.certificate) && !TextUtils.isEmpty(info.privateKey))
            {
                if(!info.certificate.equals("Token_SafeNet") && !info.certificate.equals("Token_RSA"))
                {
                    String profileIdStr = DeviceUtils.md5Hex(mCallerPkgName + ":" + info.connectionName);
                    certRef = profileIdStr + ":cert";
                    keyRef = profileIdStr + ":key";
                    PreferenceStore.putStringPref(certRef, info.certificate);
                    PreferenceStore.putStringPref(keyRef, info.privateKey);

                    flags |= 4;
                }
                else
                {
                    keyRef = info.privateKey;
                    certRef = info.certificate;
                }
            }
            else if(!TextUtils.isEmpty(info.certPath))
            {
                // A certificate path is stored as the certificate reference and marked with bit 8.
                certRef = info.certPath;
                flags |= 8;
            }

            // Under the lock, the checks run in this order: duplicate name, OS level 14 or higher
            // when an alias is used, alias combined with a certificate or key, and alias present
            // in KeyChain. The duplicate lookup passes null rather than mCallerPkgName to
            // findProfileId.
            synchronized(JunosDbAdapter.LOCK) {
                mDbAdapter.open();
                try
                {
                    if(mDbAdapter.findProfileId(info.connectionName, null) >= 0)
                    {
                        mErrorString = ERR_PROFILE_ALREADY_EXISTS;
                    }
                    else if(!TextUtils.isEmpty(info.aliasName) && Build.VERSION.SDK_INT < 14)
                    {
                        mErrorString = ERR_CERT_ALIAS_NOT_SUPPORTED;
                    }
                    else if(!TextUtils.isEmpty(info.aliasName) && (!TextUtils.isEmpty(info.privateKey) || !TextUtils.isEmpty(info.certificate)))
                    {
                        mErrorString = ERR_CERT_AND_CERTALIAS_COEXIST;
                    }
                    else if(!TextUtils.isEmpty(info.aliasName) && !aliasExists(info.url, info.aliasName))
                    {
                        mErrorString = ERR_CERT_ALIAS_NOT_FOUND_IN_KEYSTORE;
                    }
                    else
                    {
                        long profileId = mDbAdapter.insertProfile(info.connectionName,
                                info.url,
                                info.username,
                                info.realm,
                                info.role,
                                certRef,
                                keyRef,
                                flags,
                                null,
                                null,
                                mCallerPkgName, info.aliasName);

                        if(profileId < 0)
                        {
                            mErrorString = ERR_ADD_PROFILE_FAILED;
                        }
                        else
                        {
                            // syncProfilesToApp reloads the in-memory list so getProfile finds the
                            // new row at once. When getLastUpdate returns -1, the new profile also
                            // becomes the start profile.
                            mDbAdapter.syncProfilesToApp();

                            if(mApplication.getLastUpdate() == -1)
                                mApplication.setStartTime(profileId);
                            // The original JSON, with any password, is stored under ":prof" and
                            // later returned unchanged by getConnectionImpl and getAllConnections.
                            // ":cmd" starts empty, so getStateImpl sees no pending start or stop.
                            String profileIdStr = DeviceUtils.md5Hex(mCallerPkgName + ":" + info.connectionName);
                            PreferenceStore.putStringPref(profileIdStr + ":prof", jsonProfile);
                            PreferenceStore.putStringPref(profileIdStr + ":pass", password);
                            PreferenceStore.putStringPref(profileIdStr + ":user2", username2);
                            PreferenceStore.putStringPref(profileIdStr + ":pass2", password2);
                            PreferenceStore.putStringPref(profileIdStr + ":cmd", "");
                            mErrorString = ERR_NO_ERROR;
                            retval = 0;
                        }
                    }
                }
                catch(SQLException e)
                {
                    FileLogger.logDebug("createConnection: SQL exception: " + e);
                    mErrorString = ERR_DATABASE_EXCEPTION;
                }
                finally
                {
                    mDbAdapter.close();
                }
            }

            // After a route-type-1 profile is added successfully, and only when isKnoxVpnSupported
            // is false and getKnoxVpnState returns -2, the VPN service is restarted. The restart
            // happens now if no session is connected; otherwise needToRestartVpnService is set so
            // startConnectionImpl restarts it later.
            if(retval == 0)
            {
                if(vpnRouteType == 1 && !NetUtil.isKnoxVpnSupported())
                {
                    if(NetUtil.getKnoxVpnState() == -2) {
                        if(mApplication.getConfig().isConnected())
                        {
                            PreferenceStore.putStringPref("needToRestartVpnService", "true");
                        }
                        else
                        {
                            mApplication.getConnection().restartVpnService();
                        }
                    }
                }
            }

            FileLogger.logDebug("createConnection: retval=" + retval + " Error=" + mErrorString);
        }

        return retval;
    }

    public String getConnectionImpl(String profileName)
    {
        // Returns the JSON stored at creation for this caller's profile. It returns null when the
        // caller fails verification, the name is blank, or no row exists.
        String retval = null;

        if(!verifyCaller())
            return retval;

        profileName = checkProfileName(profileName);
        if(profileName == null)
        {
            FileLogger.logDebug("getConnection: " + mErrorString);
            return retval;
        }

        if(getProfileId(profileName) >= 0)
        {
            // The key must be built from the same caller package and name as in
            // createConnectionImpl, or the stored JSON is not found.
            String profileIdStr = DeviceUtils.md5Hex(mCallerPkgName + ":" + profileName);
            retval = PreferenceStore.getStringPref(profileIdStr + ":prof");
            mErrorString = ERR_NO_ERROR;
        }

        FileLogger.logDebug("getConnection: profileName=" + profileName + " Error=" + mErrorString);
        return retval;
    }


    /**
     * Every bind receives the same binder object, so its synchronized methods serialize calls from
     * all clients.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        FileLogger.logDebug("onBind");
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        FileLogger.logDebug("onCreate");

        super.onCreate();

        // mApplication and mDbAdapter must be set here, before any binder call reaches an Impl
        // method.
        mApplication = JunosApplication.getInstance();
        mDbAdapter = new JunosDbAdapter(mApplication);
        //If the EULA hasn't been accepted yet, post a notification
        if(PreferenceStore.needsEula())
            NotificationHelper.addPulseNotification(this.getApplicationContext(), 574139, 0);

        //Sync the stored profiles into the application
        synchronized(JunosDbAdapter.LOCK) {
            // Profiles are loaded from the database only when the application reports it is ready.
            // clearState runs in both cases while the lock is still held.
            if(mApplication.isReady())
            {
                mDbAdapter.open();
                try
                {
                    mDbAdapter.syncProfilesToApp();
                }
                catch(SQLException e)
                {
                    FileLogger.logDebug("onCreate: SQL exception: " + e);
                }
                finally
                {
                    mDbAdapter.close();
                }
            }
            mApplication.clearState();
        }

        // Starting the VPN service here lets startConnectionImpl usually find it bound.
        // startConnectionImpl asks again when it is not.
        if(!mApplication.getConnection().isBound())
        {
            FileLogger.logDebug("VpnSamsungKnoxService: startVpnService");
            mApplication.getConnection().startVpnService((StartCallback)null);
        }
    }

    public int removeConnectionImpl(String profileName)
    {
        // Returns 0 after a successful delete, 1 when the profile does not exist, and -1 for a bad
        // caller, a blank name, a failed delete or an SQL error.
        int retval = -1;

        if(!verifyCaller())
            return -1;

        profileName = checkProfileName(profileName);
        if(profileName == null)
        {
            FileLogger.logDebug("removeConnection: " + mErrorString);
            return -1;
        }

        // The stop result is ignored. It ends the session only when this profile is the connected
        // one; otherwise it just sets a message, which a successful delete later replaces with
        // ERR_NO_ERROR.
        stopConnectionImpl(profileName);

        synchronized(JunosDbAdapter.LOCK) {
            mDbAdapter.open();
            try
            {
                long profileId = mDbAdapter.findProfileId(profileName, mCallerPkgName);
                if(profileId < 0)
                {
                    retval = 1;
                }
                else
                {
                    // Must be computed before deleteProfile, because it compares the application's
                    // last-update id with the profile being removed.
                    boolean isLastProfile = mApplication.getLastUpdate() == profileId;

                    String profileIdStr = DeviceUtils.md5Hex(mCallerPkgName + ":" + profileName);
                    if(!mDbAdapter.deleteProfile(profileId))
                    {
                        mErrorString = ERR_DELETE_PROFILE_FAILED;
                    }
                    else
                    {
                        mApplication.setLastActive(profileId);
                        if(isLastProfile)
                        {
                            //Refresh SignInActivity
                            String startToggle = PreferenceStore.getStringPref("SignInStarted");
                            //refresh the UI only if needed
                            if(!TextUtils.isEmpty(startToggle) && startToggle.equals("true"))
                            {
                                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                                // from a service context rather than from an activity. The Refresh
                                // extra is sent only when the removed profile was the last-updated
                                // one and "SignInStarted" is "true".
                                Intent intent = new Intent(this, SignInActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("Refresh", true);
                                mApplication.startActivity(intent);
                            }
                        }

                        //remove profile/credentials from persistent storage
                        PreferenceStore.removePref(profileIdStr + ":prof");
                        // These keys match the ones createConnectionImpl writes. ":cert" and
                        // ":key" are removed even for profiles that never had them.
                        PreferenceStore.removePref(profileIdStr + ":cert");
                        PreferenceStore.removePref(profileIdStr + ":key");
                        PreferenceStore.removePref(profileIdStr + ":pass");
                        PreferenceStore.removePref(profileIdStr + ":user2");
                        PreferenceStore.removePref(profileIdStr + ":pass2");
                        PreferenceStore.removePref(profileIdStr + ":cmd");
                        mErrorString = ERR_NO_ERROR;
                        retval = 0;
                    }
                }
            }
            catch(SQLException e)
            {
                FileLogger.logDebug("removeConnection SQL exception " + e);
                mErrorString = ERR_DATABASE_EXCEPTION;

            }
            finally
            {
                mDbAdapter.close();
            }
        }

        FileLogger.logDebug("removeConnection: profileName=" + profileName + " retval=" + retval + " Error=" + mErrorString);
        return retval;

    }

    public int startConnectionImpl(String profileName)
    {
        // Returns -1 for a bad caller or name, 1 when the profile is missing, and -1 when the VPN
        // service is still unbound or a session is already connected. It returns 0 when sign-in
        // was launched or the call was absorbed by the 5-second debounce.
        int retval = 1;

        if(!verifyCaller())
            return -1;

        profileName = checkProfileName(profileName);
        if(profileName == null)
        {
            FileLogger.logDebug("removeConnection: " + mErrorString);
            return -1;
        }

        VpnProfile profile = null;
        long profileId = -1;

        profileId = getProfileId(profileName);
        if(profileId >= 0)
        {
            profile = mApplication.getProfile(profileId);
            if(profile == null)
                mErrorString = ERR_PROFILE_NOT_FOUND;
        }

        if(profileId < 0 || profile == null)
        {
            retval = 1;
        }
        else
        {
            String password = null;
            String password2 = null;
            String username2 = null;
            String profileIdStr = DeviceUtils.md5Hex(mCallerPkgName + ":" + profileName);
            // Stored credentials are read only for profiles that have a ":prof" entry. Empty
            // values become null, so SignInActivity gets null extras rather than empty strings.
            if(!TextUtils.isEmpty(PreferenceStore.getStringPref(profileIdStr + ":prof")))
            {
                password = PreferenceStore.getStringPref(profileIdStr + ":pass");
                if(TextUtils.isEmpty(password))
                    password = null;

                username2 = PreferenceStore.getStringPref(profileIdStr + ":user2");
                if(TextUtils.isEmpty(username2))
                    username2 = null;

                password2 = PreferenceStore.getStringPref(profileIdStr + ":pass2");
                if(TextUtils.isEmpty(password2))
                    password2 = null;
            }

            if(!mApplication.getConfig().isConnected())
            {

                // The deferred restart that createConnectionImpl flagged runs on its own thread,
                // so the wait loop below can poll the binding while the service restarts.
                String needsToRestart = PreferenceStore.getStringPref("needToRestartVpnService");
                if(!TextUtils.isEmpty(needsToRestart) && needsToRestart.equals("true"))
                {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mApplication.getConnection().restartVpnService();
                        }
                    }).start();
                }

                // Polls isBound up to 20 times at 100 ms intervals, so this binder call can block
                // for about 2 seconds. An interrupt is logged and the loop carries on.
                if(!mApplication.getConnection().isBound())
                {
                    for(int i=0; i<20; i++)
                    {
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch(InterruptedException e)
                        {
                            FileLogger.logDebug("sleep InterruptedException: " + e);
                        }

                        if(mApplication.getConnection().isBound())
                        {
                            FileLogger.logDebug("startConnection: Vpn service connected i=" + i);
                            break;
                        }
                    }
                }
                // If the service is still unbound, another start is requested and the caller is
                // told to try again with -1.
                if(!mApplication.getConnection().isBound())
                {
                    FileLogger.logDebug("startConnection: startVpnService");
                    mApplication.getConnection().startVpnService((StartCallback)null);
                    retval = -1;
                    mErrorString = ERR_VPN_SERVICE_NOT_STARTED;
                }
                else if(restoreExistingVpnSession(profileName))
                {
                    FileLogger.logDebug("startConnection: VPN session restored");
                    mErrorString = ERR_NO_ERROR;
                    retval = 0;
                    setVpnStatus(VpnSamsungKnoxService.VPN_STATUS_START_RESTORE);
                }
                else
                {
                    retval = 0;
                    long currTime = System.currentTimeMillis();
                    // Debounce: while the status is still START_AUTH, a repeat call within 5000 ms
                    // of the last launch returns 0 without launching again. Example: a launch at
                    // t=0 makes a repeat at t=3000 a no-op, while a repeat at t=6000 launches
                    // again.
                    if(sVpnStatus == VPN_STATUS_START_AUTH && currTime <= sStartConnectionCallTime + 5000)
                    {
                        FileLogger.logDebug("startConnection: ignored as it was just called");
                    }
                    else
                    {
                        // Clearing sAuthFailedString lets setAuthFailedString record the first
                        // reason of this new attempt. The time is stored before the launch, so the
                        // 5000 ms windows here and in getStateImpl start now.
                        sAuthFailedString = "";
                        sStartConnectionCallTime = currTime;
                        mApplication.setStartTime(profileId);
                        Intent intent = new Intent(this, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("KNOX", true);
                        intent.putExtra("callerProfileMD5", profileIdStr);
                        intent.putExtra("profileName", profileName);
                        intent.putExtra("Password", password);
                        intent.putExtra("Username2", username2);
                        intent.putExtra("Password2", password2);
                        mApplication.startActivity(intent);
                        // START_AUTH together with ":cmd" = "start" makes getStateImpl report this
                        // profile as connecting until the status changes.
                        setVpnStatus(VpnSamsungKnoxService.VPN_STATUS_START_AUTH);
                        PreferenceStore.putStringPref(profileIdStr + ":cmd", "start");
                    }

                    mErrorString = ERR_NO_ERROR;
                }
            }
            else
            {
                // A connected session refuses the start either way; comparing getHostname() with
                // the profile name only decides which of the two messages is reported.
                String lastKnoxProfileHostname = mApplication.getHostname();
                if(!TextUtils.isEmpty(lastKnoxProfileHostname) && lastKnoxProfileHostname.equals(profileName))
                {
                    mErrorString = ERR_THIS_PROFILE_HAS_ACTIVE_VPN_SESSION;
                    retval = -1;
                }
                else
                {
                    mErrorString = ERR_OTHER_PROFILE_HAS_ACTIVE_VPN_SESSION;
                    retval = -1;
                }
            }


        }

        FileLogger.logDebug("startConnection: profileName=" + profileName + " Error=" + mErrorString);

        return retval;
    }

    public int getStateImpl(String profileName)
    {
        // Derives a STATE_ value from the ":cmd" preference, whether this profile is the current
        // one, whether a session is connected, and sVpnStatus. A blank name or an unverified
        // caller gives STATE_IDLE, and a missing profile gives STATE_DELETED.
        int state = STATE_CONNECTING;

        if(!verifyCaller())
            return STATE_IDLE;

        profileName = checkProfileName(profileName);
        if(profileName == null)
        {
            FileLogger.logDebug("getUserCertificate: " + mErrorString);
            return STATE_IDLE;
        }


        String profileIdStr = DeviceUtils.md5Hex(mCallerPkgName + ":" + profileName);

        // cmdId 1 means the last command was "start", 2 means "stop", and 0 means no command or an
        // unrecognised one.
        int cmdId = 0;
        String cmd = PreferenceStore.getStringPref(profileIdStr + ":cmd");
        if(!TextUtils.isEmpty(cmd))
        {
            if(cmd.equals("start"))
                cmdId = 1;
            else if(cmd.equals("stop"))
                cmdId = 2;
        }

        long profileId = getProfileId(profileName);
        if(profileId >= 0)
        {
            String lastKnoxProfileHostname = mApplication.getHostname();
            if(!TextUtils.isEmpty(lastKnoxProfileHostname) && lastKnoxProfileHostname.equals(profileName))
            {
                // When connected with a pending start: a bound service in connection state 1 or 3
                // gives CONNECTED; VPN_NOT_AVAILABLE or START_NCSVC_RETURNED gives FAILED; an
                // unbound service gives CONNECTING. A pending stop gives DISCONNECTING, and no
                // command gives IDLE.
                if(mApplication.getConfig().isConnected())
                {
                    if(cmdId == 1)
                    {
                        if(mApplication.getConnection().isBound())
                        {
                            int connectionState = mApplication.getConnection().getState();
                            if(connectionState == 1 || connectionState == 3)
                                state = STATE_CONNECTED;
                            else if(sVpnStatus == VPN_STATUS_VPN_NOT_AVAILABLE || sVpnStatus == VPN_STATUS_START_NCSVC_RETURNED)
                                state = STATE_FAILED;
                        }
                        else
                            state = STATE_CONNECTING;
                    }
                    else if(cmdId == 2)
                        state = STATE_DISCONNECTING;
                    else
                        state = STATE_IDLE;
                }
                else
                {
                    // When not connected, a pending start turns FAILED on any of the five failure
                    // statuses and otherwise stays CONNECTING. Without a pending start the profile
                    // is IDLE.
                    if(cmdId == 1)
                    {
                        if(sVpnStatus == VPN_STATUS_AUTH_FAILED || sVpnStatus == VPN_STATUS_VPN_NOT_AVAILABLE ||
                                sVpnStatus == VPN_STATUS_START_NCSVC_RETURNED || sVpnStatus == VPN_STATUS_SIGNED_OUT
                                || sVpnStatus == VPN_STATUS_NOT_IN_AUTH)
                            state = STATE_FAILED;
                    }
                    else
                        state = STATE_IDLE;
                }
            }
            else
            {
                // For a profile that is not the current one, a pending start reads as CONNECTING
                // only within 5000 ms of the last launch. Example: after a start at t=0, a query
                // at t=4000 gives CONNECTING and one at t=5000 gives IDLE.
                if(cmdId != 1 || System.currentTimeMillis() >= sStartConnectionCallTime + 5000)
                    state = STATE_IDLE;
            }
        }
        else
        {
            state = STATE_DELETED;
        }

        FileLogger.logDebug("getState: profileName=" + profileName + " cmdId=" + cmdId + " vpnStatus=" + sVpnStatus + " state=" + state);

        return state;
    }

    public int stopConnectionImpl(String profileName)
    {
        // Signs out only when a session is connected for this very profile and the network is up,
        // and then returns 0. It returns 1 when the profile is missing and -1 in every other case.
        int retval = 0;
        int retry = -1;

        if(!verifyCaller())
            return -1;

        profileName = checkProfileName(profileName);
        if(profileName == null)
        {
            FileLogger.logDebug("stopConnection: " + mErrorString);
            return -1;
        }

        if(getProfileId(profileName) >= 0)
        {
            if(mApplication.getConfig().isConnected())
            {
                String lastKnoxProfileHostname = mApplication.getHostname();
                if(!TextUtils.isEmpty(lastKnoxProfileHostname) && lastKnoxProfileHostname.equals(profileName))
                {
                    Session session = mApplication.getBookmarkManager();
                    if(session != null)
                    {
                        if(DeviceUtils.isNetworkConnected(mApplication))
                        {
                            String profileIdStr = DeviceUtils.md5Hex(mCallerPkgName + ":" + profileName);
                            // ":cmd" is set to "stop" before logout, so getStateImpl reports
                            // DISCONNECTING while the session ends.
                            PreferenceStore.putStringPref(profileIdStr + ":cmd", "stop");
                            mApplication.startService();

                            session.logout();
                            // Waits for VPN_STATUS_SIGNED_OUT in 10 ms sleeps. retry is counted in
                            // steps of 10, so it approximates elapsed milliseconds. After 350
                            // sleeps, about 3.5 seconds, it stops waiting and still reports
                            // success.
                            int waitime = 3500;
                            for(retry=0; retry<waitime; retry += 10)
                            {
                                try
                                {
                                    Thread.sleep(10);
                                }
                                catch(InterruptedException e)
                                {
                                    FileLogger.logDebug("InterruptedException: " + e);
                                }

                                if(sVpnStatus == VPN_STATUS_SIGNED_OUT)
                                    break;
                            }

                            mErrorString = ERR_NO_ERROR;
                        }
                        else
                        {
                            mErrorString = ERR_NO_NETWORK;
                            retval = -1;
                        }
                    }
                    else
                        retval = -1;
                }
                else
                {
                    mErrorString = ERR_NO_ACTIVE_VPN_SESSION;
                    retval = -1;
                }
            }
            else
            {
                mErrorString = ERR_NO_ACTIVE_VPN_SESSION;
                retval = -1;
            }
        }
        else
            retval = 1;

        // retry stays -1 when no logout was attempted, so the logged delay tells the two outcomes
        // apart.
        FileLogger.logDebug("stopConnection: profileName=" + profileName + " delay=" + retry + " Error=" + mErrorString);

        return retval;
    }

    public String getErrorStringImpl(String profileName)
    {
        // Skips verifyCaller, so it reports the previous call's result instead of overwriting it.
        // Any non-blank name gives the same answer. Example: mErrorString ERR_NO_ERROR, status
        // AUTH_FAILED and reason "Password Expired" give "VPN Not Established: Password Expired";
        // with an empty reason the result is "VPN Not Established: Internal Error".
        String retval = ERR_PROFILE_NAME_EMPTY;

        if(profileName != null && !TextUtils.isEmpty(profileName.trim()))
        {
            // Status-derived messages are used only after a call that succeeded. A validation or
            // database error from the last call takes precedence over the connection state.
            if(mErrorString.equals(ERR_NO_ERROR))
            {
                if(sVpnStatus == VpnSamsungKnoxService.VPN_STATUS_VPN_NOT_AVAILABLE)
                {
                    if(TextUtils.isEmpty(sAuthFailedString))
                        retval = VpnSamsungKnoxService.VPN_NOT_ESTABLISHED + VpnSamsungKnoxService.AUTH_FAIL_NOT_VPN_CAPABLE;
                    else
                        retval = VpnSamsungKnoxService.VPN_NOT_ESTABLISHED + sAuthFailedString;
                    return retval;
                }
                else if(sVpnStatus == VpnSamsungKnoxService.VPN_STATUS_START_NCSVC_RETURNED)
                {
                    //Failed to Start VPN Tunnel
                    retval = VpnSamsungKnoxService.VPN_NOT_ESTABLISHED + VpnSamsungKnoxService.AUTH_FAIL_START_NCSVC_FAILED;
                    return retval;
                }
                else if(sVpnStatus == VpnSamsungKnoxService.VPN_STATUS_SIGNED_OUT)
                {
                    if(TextUtils.isEmpty(sAuthFailedString))
                        retval = VpnSamsungKnoxService.VPN_NOT_ESTABLISHED + VpnSamsungKnoxService.AUTH_FAIL_SIGNED_OUT;
                    else
                        retval = VpnSamsungKnoxService.VPN_NOT_ESTABLISHED + sAuthFailedString;
                    return retval;
                }
                else if(sVpnStatus == VpnSamsungKnoxService.VPN_STATUS_AUTH_FAILED)
                {
                    if(!TextUtils.isEmpty(sAuthFailedString))
                        retval = VpnSamsungKnoxService.VPN_NOT_ESTABLISHED + sAuthFailedString;
                    else
                        retval = VpnSamsungKnoxService.VPN_NOT_ESTABLISHED + VpnSamsungKnoxService.AUTH_FAIL_INTERNAL_ERROR;
                    return retval;
                }

            }

            FileLogger.logDebug("getErrorString: " + mErrorString);
            retval = mErrorString;
        }
        else
            FileLogger.logDebug("getErrorString: Profile name is empty");

        return retval;
    }


    public boolean verifyCaller()
    {
        // Resolves the caller's package from the binder UID and accepts it when the MD5 of
        // "package:signature" for one of its signatures is in sAllowedMD5. UIDs 1000 and 0 are
        // accepted as KNOX_FRAMEWORK without a signature check. Both fields are reset first, so a
        // rejected call leaves an empty package name and CALLER_CANNOT_BE_VERIFIED.
        boolean retval = false;
        PackageManager pm = null;
        mCallerPkgName = "";
        mErrorString = CALLER_CANNOT_BE_VERIFIED;
        int callerUid = Binder.getCallingUid();
        FileLogger.logDebug("verifyCaller callerUid=" + callerUid);
        if(callerUid == 1000 /*system uid*/ || callerUid == 0 /*root*/)
        {
            retval = true;
            mErrorString = ERR_NO_ERROR;
            mCallerPkgName = KNOX_FRAMEWORK;
        }
        else if(callerUid < 0)
        {
            FileLogger.logDebug("verifyCaller callerUid = " + callerUid);
        }
        else
        {
            pm = this.getPackageManager();
            String[] pkgList = pm.getPackagesForUid(callerUid);
            if(pkgList == null)
                FileLogger.logDebug("verifyCaller pkgList is null");
            else
            {
                // Only a UID with exactly one package is resolved directly. A UID shared by
                // several packages is resolved through the process name of the calling PID
                // instead.
                if(pkgList.length == 1)
                    mCallerPkgName = pkgList[0];

                if(TextUtils.isEmpty(mCallerPkgName))
                {
                    int callerPid =  Binder.getCallingPid();
                    if(callerPid <= 0)
                    {
                        FileLogger.logDebug("verifyCaller callerPid = " + callerPid);
                    }
                    else
                    {
                        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
                        if(procList == null)
                            FileLogger.logDebug("verifyCaller processList is null");
                        else
                        {
                            Iterator<ActivityManager.RunningAppProcessInfo> i = procList.iterator();
                            while(i.hasNext())
                            {
                                ActivityManager.RunningAppProcessInfo info = i.next();
                                if(info.pid == callerPid)
                                {
                                    mCallerPkgName = info.processName;
                                    break;
                                }
                            }
                        }
                    }
                }

                // The resolved name must be one of the UID's own packages. A process name that is
                // not a package name fails here.
                if(TextUtils.isEmpty(mCallerPkgName) || !Arrays.asList(pkgList).contains(mCallerPkgName))
                    FileLogger.logDebug("verifyCaller failed to get caller's package name");
                else
                {
                    try
                    {
                        PackageInfo pkgInfo = pm.getPackageInfo(mCallerPkgName, PackageManager.GET_SIGNATURES);
                        if(pkgInfo != null)
                         {
                            Signature[] sigs = pkgInfo.signatures;
                            if(sigs != null && sigs.length > 0)
                            {
                                for(int i=0; i<sigs.length; i++)
                                {
                                    // Each signature is hashed together with the package name, so
                                    // the same certificate installed under another package
                                    // produces a different digest and does not match.
                                    String thisMD5 = DeviceUtils.md5Hex(mCallerPkgName + ":" + sigs[i].toCharsString());
                                    if(sAllowedMD5.contains(thisMD5))
                                    {
                                        retval = true;
                                        mErrorString = ERR_NO_ERROR;
                                        break;
                                    }
                                    else
                                        FileLogger.logDebug("verifyCaller failed for " + mCallerPkgName + ":" + sigs[i].toCharsString()  + " md5=" + thisMD5);
                                }
                            }
                            else
                                FileLogger.logDebug("verifyCaller sigs is null or length <= 0");
                        }
                        else
                            FileLogger.logDebug("verifyCaller pkgInfo is null");
                    }
                    catch(Exception e)
                    {
                        FileLogger.logDebug("verifyCaller exception: " + e);
                    }
                }
            }
        }



        // An accepted caller is still refused, with ERR_EULA_NOT_ACCEPTED, while the EULA has not
        // been accepted.
        if(retval)
        {
            if(PreferenceStore.needsEula())
            {
                retval = false;
                mErrorString = ERR_EULA_NOT_ACCEPTED;
                FileLogger.logDebug("verifyCaller error: " + mErrorString);
            }
        }

        return retval;
    }


    /**
     * Every method is synchronized on this one stub, so binder calls from all clients run one at a
     * time. That keeps mCallerPkgName and mErrorString consistent between verifyCaller and the
     * rest of each call.
     */
    private final b mBinder = new b() {
        @Override
        public synchronized int createConnection(String profileInfo) {
            return VpnSamsungKnoxService.this.createConnectionImpl(profileInfo);
        }

        @Override
        public synchronized int removeConnection(String profileName) {
            return VpnSamsungKnoxService.this.removeConnectionImpl(profileName);
        }

        @Override
        public synchronized int startConnection(String profileName) {
            return VpnSamsungKnoxService.this.startConnectionImpl(profileName);
        }

        @Override
        public synchronized int stopConnection(String profileName) {
            return VpnSamsungKnoxService.this.stopConnectionImpl(profileName);
        }

        @Override
        public synchronized String getConnection(String profileName) {
            return VpnSamsungKnoxService.this.getConnectionImpl(profileName);
        }

        @Override
        public synchronized String getErrorString(String profileName) {
            return VpnSamsungKnoxService.this.getErrorStringImpl(profileName);
        }

        @Override
        public synchronized int getState(String profileName) {
            return VpnSamsungKnoxService.this.getStateImpl(profileName);
        }

        @Override
        public synchronized boolean setAutoRetryOnConnectionError(String profileName, boolean autoRetry) {
            // Only enabling auto-retry succeeds and returns true. false gives
            // ERR_OPTION_NOT_SUPPORTED. An unknown profile, a blank name or a failed verification
            // gives false with the message set by that step.
            boolean ret = false;
            if(VpnSamsungKnoxService.this.verifyCaller()) {
                if((profileName = VpnSamsungKnoxService.this.checkProfileName(profileName)) == null) {
                    FileLogger.logDebug("setAutoRetryOnConnectionError: " + VpnSamsungKnoxService.this.mErrorString);
                } else {
                    // getProfileId has already set ERR_PROFILE_NOT_FOUND when it returns a
                    // negative id, so the else branch below only logs it.
                    if(VpnSamsungKnoxService.this.getProfileId(profileName) >= 0L) {
                        if(!autoRetry) {
                            VpnSamsungKnoxService.this.mErrorString = "The requested action is not supported";
                            FileLogger.logDebug("setAutoRetryOnConnectionError: " + VpnSamsungKnoxService.this.mErrorString);
                        } else {
                            ret = true;
                        }
                    } else {
                        FileLogger.logDebug("setAutoRetryOnConnectionError: " + VpnSamsungKnoxService.this.mErrorString);
                    }
                }
            }

            return ret;
        }

        @Override
        public synchronized boolean setCACertificate(String profileName, byte[] p7bCert) {
            // Always returns false. For an existing profile the message becomes
            // ERR_OPTION_NOT_SUPPORTED; for a missing one it stays ERR_PROFILE_NOT_FOUND from
            // getProfileId.
            if(VpnSamsungKnoxService.this.verifyCaller()) {
                if((profileName = VpnSamsungKnoxService.this.checkProfileName(profileName)) == null) {
                    FileLogger.logDebug("setCACertificate: " + VpnSamsungKnoxService.this.mErrorString);
                } else {
                    if(VpnSamsungKnoxService.this.getProfileId(profileName) >= 0L) {
                        VpnSamsungKnoxService.this.mErrorString = "The requested action is not supported";
                    }

                    FileLogger.logDebug("setCACertificate: " + VpnSamsungKnoxService.this.mErrorString);
                }
            }

            return false;
        }

        @Override
        public synchronized boolean setUserCertificate(String profileName, byte[] signedCert, String kid) {
            // Same pattern as setCACertificate: always false, with the message telling an
            // unsupported action apart from a missing profile.
            if(VpnSamsungKnoxService.this.verifyCaller()) {
                if((profileName = VpnSamsungKnoxService.this.checkProfileName(profileName)) == null) {
                    FileLogger.logDebug("setUserCertificate: " + VpnSamsungKnoxService.this.mErrorString);
                } else {
                    if(VpnSamsungKnoxService.this.getProfileId(profileName) >= 0L) {
                        VpnSamsungKnoxService.this.mErrorString = "The requested action is not supported";
                    }

                    FileLogger.logDebug("setUserCertificate: " + VpnSamsungKnoxService.this.mErrorString);
                }
            }

            return false;
        }

        @Override
        public synchronized List getAllConnections() {
            Vector returnval;
            // Returns null for an unverified caller. Otherwise it returns the stored JSON of each
            // history profile with isFlag16 set whose ":prof" key, built from the current caller
            // and the display name, holds a value. Profiles created under other caller packages
            // hash to other keys, so they are skipped.
            if(!VpnSamsungKnoxService.this.verifyCaller()) {
                returnval = null;
            } else {
                returnval = new Vector();
                List profileList = VpnSamsungKnoxService.this.mApplication.getHistory();
                if(profileList != null) {
                    for(int profName = 0; profName < profileList.size(); ++profName) {
                        VpnProfile profile = (VpnProfile)profileList.get(profName);
                        if(profile.isFlag16()) {
                            String profileIdStr = DeviceUtils.md5Hex(VpnSamsungKnoxService.this.mCallerPkgName + ":" + profile.getDisplayName());
                            String profName1 = PreferenceStore.getStringPref(profileIdStr + ":prof");
                            if(!TextUtils.isEmpty(profName1)) {
                                returnval.add(profName1);
                            }
                        }
                    }
                }

                FileLogger.logDebug("getAllConnections: size=" + returnval.size());
            }

            return returnval;
        }

        @Override
        public synchronized int setVpnModeOfOperation(String profileName, int fipsMode) {
            // Returns -1 for a bad caller, blank name or unknown profile, 1 when updateProfile
            // fails, and 0 on success. Any fipsMode above 0 turns FIPS on; 0 or below turns it
            // off.
            int retval = 0;

            if(!VpnSamsungKnoxService.this.verifyCaller())
                return -1;

            profileName = VpnSamsungKnoxService.this.checkProfileName(profileName);
            if(profileName == null)
            {
                FileLogger.logDebug("setVpnModeOfOperation: " + VpnSamsungKnoxService.this.mErrorString);
                return -1;
            }

            if(VpnSamsungKnoxService.this.getProfileId(profileName) < 0)
            {
                VpnSamsungKnoxService.this.mErrorString = ERR_PROFILE_NOT_FOUND;
                FileLogger.logDebug("setVpnModeOfOperation: " + VpnSamsungKnoxService.this.mErrorString);
                return -1;
            }

            // updateProfile looks the profile up again under the lock, so a profile removed
            // between the two lookups still gives 1 with ERR_PROFILE_NOT_FOUND.
            if(!VpnSamsungKnoxService.this.updateProfile(profileName, (fipsMode > 0)))
                retval = 1;

            return retval;
        }

        @Override
        public synchronized int getVpnModeOfOperation(String profileName) {
            // Returns -1 for a bad caller or a blank name; otherwise it passes on getFipsMode's
            // -1, 0 or 1.
            int retval = -1;

            if(!VpnSamsungKnoxService.this.verifyCaller()) {
                return retval;
            }

            if((profileName = VpnSamsungKnoxService.this.checkProfileName(profileName)) == null) {
                FileLogger.logDebug("getVpnModeOfOperation: " + VpnSamsungKnoxService.this.mErrorString);
            } else {
                retval = VpnSamsungKnoxService.this.getFipsMode(profileName);
            }

            return retval;
        }

        @Override
        public synchronized a_2 getUserCertificate(String profileName) {
            // Always returns null. For an existing profile the message becomes
            // ERR_OPTION_NOT_SUPPORTED.
            if(VpnSamsungKnoxService.this.verifyCaller()) {
                if((profileName = VpnSamsungKnoxService.this.checkProfileName(profileName)) == null) {
                    FileLogger.logDebug("getUserCertificate: " + VpnSamsungKnoxService.this.mErrorString);
                } else {
                    if(VpnSamsungKnoxService.this.getProfileId(profileName) >= 0L) {
                        VpnSamsungKnoxService.this.mErrorString = "The requested action is not supported";
                    }

                    FileLogger.logDebug("getUserCertificate: " + VpnSamsungKnoxService.this.mErrorString);
                }
            }

            return null;
        }

        @Override
        public synchronized a_2 getCACertificate(String profileName) {
            // Same as getUserCertificate: always null, with the message set as for the other
            // unsupported calls.
            if(VpnSamsungKnoxService.this.verifyCaller()) {
                if((profileName = VpnSamsungKnoxService.this.checkProfileName(profileName)) == null) {
                    FileLogger.logDebug("getCACertificate: " + VpnSamsungKnoxService.this.mErrorString);
                } else {
                    if(VpnSamsungKnoxService.this.getProfileId(profileName) >= 0L) {
                        VpnSamsungKnoxService.this.mErrorString = "The requested action is not supported";
                    }

                    FileLogger.logDebug("getCACertificate: " + VpnSamsungKnoxService.this.mErrorString);
                }
            }

            return null;
        }

        @Override
        public synchronized boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean restrictCertChange, List trustedCertHashes, int verificationStatus) {
            // Always returns false. The arguments are not used beyond the name and profile checks,
            // and an existing profile gets ERR_OPTION_NOT_SUPPORTED.
            if(VpnSamsungKnoxService.this.verifyCaller()) {
                if((profileName = VpnSamsungKnoxService.this.checkProfileName(profileName)) == null) {
                    FileLogger.logDebug("setServerCertValidationUserAcceptanceCriteria: " + VpnSamsungKnoxService.this.mErrorString);
                } else {
                    if(VpnSamsungKnoxService.this.getProfileId(profileName) >= 0L) {
                        VpnSamsungKnoxService.this.mErrorString = "The requested action is not supported";
                    }

                    FileLogger.logDebug("setServerCertValidationUserAcceptanceCriteria: " + VpnSamsungKnoxService.this.mErrorString);
                }
            }

            return false;
        }
    };
}
