/*
 * Runs the VPN sign-in screen: a WebView shows the server's sign-in pages, and saved or passed-in
 * session cookies let it skip ahead to a session connect. onCreate builds the view, binds the scan
 * service and writes intent extras into the "Cookie Preferences" store. loadSavedSession then
 * reads that store and calls startSession, and Session callbacks come back to onConnected, which
 * checks VPN capability, asks for VPN permission when needed and finishes the activity. Pages
 * carrying the host checker marker go through checkHostCheckerStatus, which picks a spy scan, a
 * policy or registration dialog, a rejection, or handlePageUrl. Service connections held in fields
 * are released in onDestroy.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.net.http.SSLUtilities;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.RemoteException;
import android.security.KeyChain;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.pridarix.engine.OtpResult;
import com.b.c.exception.CodecException;
import com.pridarix.store.ProfileRecord;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.aidl.PulseService;
import net.jalnero.junos.pulse.android.aidl.ScanListener;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.hc.HCService;
import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionListener;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.NetUtil;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse.android.util.SslCertDialogs;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Activity class which render's the sign-in page.
 */
public class SignInActivity extends Activity implements SessionListener {
    /** Result of prepareVpn when the VPN was started directly. */
    private static final int VALUE_1 = 1;

    /**
     * Intent extra key that callers use to flag that a connect was requested.
     */
    public static final String IS_CONNECT_REQUESTED_EXTRA =
        "is_connect_requested";

    /**
     * Action string for the sign-in step.
     */
    public static final String SIGN_IN_ACTION = "sign_in";

    /**
     * Action string for moving to the next step.
     */
    public static final String NEXT_ACTION = "next";

    static final int CODE_0 = 0;

    static final int CODE_1 = 1;

    static final int CODE_2 = 2;

    /** Flags passed when registering the scan listener. */
    static final int CODE_5 = 5;

    /** Scan type used for the spy scan before host checking. */
    static final int CODE_6 = 6;

    /** Scan type used when a spy scan is still required on exit. */
    static final int CODE_7 = 7;

    /** Id of the invalid credentials dialog. */
    private static final int FLAG_ONE = 1;

    private static final int MODE_TWO = 2;

    /** Preference key of the limited connection flag. */
    public static final String LIMITED_CONN_KEY = "HC_LIMITED_CONN";

    /** URL waiting for a client certificate from the key chain. */
    static volatile String pendingCertUrl = null;

    /** Key chain alias expected for the pending certificate URL. */
    static volatile String expectedCertAlias = null;

    /**
     * Zero value shared by several meanings: a successful errorCode in onConnected, the
     * non-cancellable progressState, and the default spinner position.
     */
    private static final int VALUE_0 = 0;

    /** Result of prepareVpn when the user has to grant the VPN permission. */
    private static final int VALUE_2 = 2;

    /** Last page HTML reported by the JavaScript interface. */
    public StringBuffer htmlBuffer = null;

    /** Set while a showHTML callback is expected. */
    boolean awaitingHtmlShow = false;

    /** Set while a parseHtmlPage callback is expected. */
    boolean awaitingHtmlParse = false;

    /** Host checker status codes returned by checkHostCheckerStatus. */
    final int code0 = 0;

    /**
     * Status for a host checker sign-in on an endpoint where the application is not enabled and
     * there is no auto-registration URL; handleHostCheckResult shows the registration dialog for
     * it.
     */
    final int code1 = 1;

    final int code2 = 2;

    /**
     * Status meaning the spy scan has not passed yet; handleHostCheckResult stores the URL in
     * pendingUrl and starts a scan of type CODE_6.
     */
    final int code3 = 3;

    /**
     * Status that rejects the sign-in, either because JunosApplication.USE_SECURITY is false or
     * because an auto-registration URL exists while the application is not enabled.
     */
    final int code4 = 4;

    /** Started from KNOX. */
    boolean kioskMode = false;

    /** Set while the page load failed, cleared when a new page starts. */
    boolean pageError = false;

    /** Whether the next token is required. */
    boolean nextTokenRequired = false;

    boolean firstPageLoaded = false;

    boolean secondPageLoaded = false;

    /** Whether per-app VPN. */
    boolean perAppVpn = false;

    /** Request code for VPN permission. */
    final int VPN_PERMISSION_REQUEST = 47802;

    /** Request code for the key chain alias selection. */
    final int KEYCHAIN_ALIAS_REQUEST = 47803;

    private final boolean hostCheckEnabled = true;

    Handler messageHandler = new SignInHandler(this);

    final String logTag = getClass().getName();

    /**
     * Created with no looper argument, so it binds to the thread that constructs the activity and
     * runs posted runnables on that thread; the login threads use it to get back to the UI.
     */
    Handler uiHandler = new Handler();

    boolean loginInProgress = false;

    /** Whether this is the first resume. */
    boolean firstResume = true;

    /** Resume session allowed. */
    boolean sessionResumable = false;

    /** Whether ready for spy scan. */
    boolean readyForScan = false;

    /**
     * A null value means the remote service is not bound. bindRemoteService, startScan and
     * unbindRemoteService test it before doing anything.
     */
    private ServiceBinderConnection remoteServiceConnection = null;

    /** Host checker. */
    boolean hostCheckRequested = false;

    /** Host check has to be retried after a scan. */
    boolean hostCheckRetry = false;

    /** A spy scan is required on exit. */
    boolean spyScanRequired = false;

    /**
     * Text searched for in page HTML (and in cookie strings passed in its place) to detect a host
     * checker sign-in.
     */
    private static final String HOST_CHECKER_MARKER = "DSHCMOBILESECURITY";

    private static final String FAILED_AUTH_PAGE =
        "welcome.cgi?p=failed&auth=2";

    /** Default user agent of the web view. */
    private static String userAgentBase = null;

    /**
     * Static and shared by every instance of this activity. A non-null value blocks a second bind
     * until unbindHcService clears it.
     */
    private static HostCheckServiceConnection hcServiceConnection = null;

    /** URL passed on to the host checker. */
    String pendingLoginUrl = null;

    /**
     * Binder of the remote scan service. startScan refuses to run while it is null.
     */
    PulseService scanService;

    private ScanListener scanEventHandler;

    static Messenger serviceMessenger = null;

    static Messenger clientMessenger = null;

    /** Indicates if the spy scan has been passed. */
    boolean spyScanPassed;

    Properties properties;

    /**
     * Extras of the starting intent. readIntentExtras sets it, and populateProfiles reads it to
     * find a "profileName".
     */
    private Bundle intentExtras;

    /** Credentials and profile settings passed in by the caller. */
    String username;

    String password;

    String secondUsername;

    String secondPassword;

    /** Token code kept for the next token page. */
    String pendingPassword;

    String realm;

    String role;

    String tokenPin;

    String tokenSerial;

    /**
     * Token store used by showPinDialog. onCreate finishes the activity when it cannot be created.
     */
    TokenManager tokenStore;

    /**
     * Holds 1 while a connect command passed in the intent is being served. startSession checks it
     * after connecting and resetState sets it back to 0.
     */
    private int pendingCommand;

    Context selfContext;

    private ArrayAdapter<String> profileAdapter;

    /** URL whose handling waits for a scan result. */
    String pendingUrl;

    WebView webView;

    Spinner profileSpinner;

    JunosDbAdapter profileManager;

    ProgressDialog progressDialog;

    private SignInWebViewClient webViewClient;

    /**
     * VALUE_1 while showProgress displays the cancellable dialog, and VALUE_0 after
     * setProgressMessage or handlePageUrl.
     */
    int progressState;

    /**
     * Starts a scan through the bound remote service.
     */
    void startScan(int view) {
        // Checks the service binding first and then the binder, so a scan request without a
        // service only shows a toast and does nothing else.
        if (remoteServiceConnection == null) {
            Toast.makeText(this, "Cannot invoke - service not bound",
                           Toast.LENGTH_SHORT).show();
            return;
        }
        if (scanService == null) {
            Toast.makeText(this, "Null binding", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The listener is rebuilt on every scan and keeps the caller's scan type (CODE_6
            // before host checking, CODE_7 on exit). The notification task is posted before the
            // listener is registered with flags CODE_5.
            if (scanService.isStarted() == true) {
                scanEventHandler = new SignInCallback(this, view);
                uiHandler.post(new ScanNotificationTask(this));
                scanService.connectWithProfileAndFlags(scanEventHandler, CODE_5);
            } else {
                Toast.makeText(this, getString(R.string.not_registered),
                               Toast.LENGTH_LONG).show();
            }

        } catch (RemoteException exception) {
            // A failed remote call is turned into a message from the application exception string
            // and reported with severity 1. The activity keeps running.
            String message =
                ErrorReporter.getErrorMessage(exception,
                                              R.string.junos_application_exception_toast,
                                              this);
            ErrorReporter.reportError(message, 1,
                                      this,
                                      (VpnAppState) getApplicationContext());
        }
    }

    /** Creates the cookie sync manager. */
    private static void initCookieSync(Context applicationContext) {
        CookieSyncManager.createInstance(applicationContext);
    }

    /** Installs the JavaScript interface and the clients on the web view. */
    void setupWebView(WebView webView) {
        // Does the same wiring as the end of initWebView: expired cookies are dropped, page HTML
        // comes back through the "HTMLOUT" JavaScript interface, and a new SignInWebViewClient
        // replaces the stored one.
        CookieManager.getInstance().removeExpiredCookie();
        webView.addJavascriptInterface(new ParseHtmlPageJSInterface(this),
                                       "HTMLOUT");
        webViewClient = new SignInWebViewClient(this, (byte) 0);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
    }

    /** Requests the page HTML and binds the Host Checker service. */
    private void startHostCheckSession(WebView v, String url) {
        // The flag is raised before the JavaScript call, so the showHTML callback that follows can
        // tell it was requested. The script wraps the page's html innerHTML in head tags before
        // handing it over.
        awaitingHtmlShow = true;
        v.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'"
                + "+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
        // The URL is kept for the host checker and also passed as an extra to the service.
        pendingLoginUrl = url;
        // The service is started and then bound, so it keeps running after an unbind. The user
        // agent extra lets the service present the same identity as the WebView.
        if (hcServiceConnection == null) {
            // Create a new connection
            hcServiceConnection = new HostCheckServiceConnection(this);
            Intent intent = new Intent();
            intent.setClass(this, HCService.class);
            intent.putExtra("url", url);
            intent.putExtra("user_agent", v.getSettings().getUserAgentString());
            startService(intent);
            bindService(intent, hcServiceConnection,
                        Context.BIND_AUTO_CREATE);
        } else {
            FileLogger.logDebug("Cannot bind - HC service already bound");
        }
        // Posted rather than run directly, so the starting UI step runs after the current callback
        // returns.
        uiHandler.post(new SignInStartingRunnable(this));
        // Cleared so that the next loaded page is shown instead of starting host checking again.
        hostCheckRequested = false;
    }

    /** Handles a loaded page: starts host checking or shows the page. */
    void onPageLoaded(WebView v, String html, String url) {
        // Seeing the marker marks the app state as connected even when host checking is not
        // requested. For example, a page containing "DSHCMOBILESECURITY" always reaches
        // setConnected(true).
        if (html != null && html.contains(HOST_CHECKER_MARKER)) {
            ((VpnAppState) getApplicationContext()).setConnected(true);
            FileLogger.logDebug("is hostcheker");
        }

        // The visibility test reads the webView field but changes the passed view, so the page
        // only appears while the main WebView is still GONE.
        if (hostCheckRequested) {
            startHostCheckSession(v, url);
        } else {
            // Enable the visibility of the WebView control
            // which will in turn show the sign-in web page
            if (webView.getVisibility() == View.GONE) {
                v.setVisibility(View.VISIBLE);
                // Focus the first field only if not in KNOX.
                if (!kioskMode)
                    v.requestFocusFromTouch();
            }
        }
    }

    /** Restores the saved session from the cookie preferences. */
    void loadSavedSession(boolean bookmarkIsPresent) {
        // Every value comes from the private "Cookie Preferences" store, which readIntentExtras
        // may have just written. Missing string keys default to "", apart from the realm, which
        // defaults to null.
        SharedPreferences pref =
            getSharedPreferences("Cookie Preferences",
                                 Context.MODE_PRIVATE);
        String cookie =
            pref.getString("cookies", "");
        String host =
            pref.getString("connection", "");
        String realm =
            pref.getString("name", null);
        String url =
            pref.getString("real_url", "");
        boolean hostChecker =
            pref.getBoolean("host_checker",
                            false);
        boolean limitedConnection =
            pref.getBoolean(SignInActivity.LIMITED_CONN_KEY, false);
        perAppVpn = pref.getBoolean("per_app_vpn",
                                    false);
        // Needs webView to exist already, which is why onCreate calls initWebView before this
        // method.
        setUserAgent(perAppVpn);
        boolean forceFips =
            pref.getBoolean("force_fips", false);
        boolean thirdParty =
            pref.getBoolean("third_party_vpn", false);
        String callerPkgName =
            pref.getString("caller_pkg_name",
                           "");
        // An empty "real_url" leaves the server URL of the app state as it was.
        if (url.length() > 0) {
            ((VpnAppState) getApplicationContext()).setServerUrl(url);
        }
        // A session can only resume when both a cookie string and a host were saved. For example,
        // a host with no cookie leaves sessionResumable false and the method does nothing more.
        sessionResumable = (!cookie.equals("") && !host.equals(""));
        if (sessionResumable) {
            if (hasDsidCookie(cookie)) {
                FileLogger.logDebug("DSID set, host = " + host);
            } else {
                FileLogger.logDebug("cookies set, host: " + host);
            }
            ((VpnAppState) getApplicationContext()).setRealm(realm);
            ((VpnAppState) getApplicationContext()).setRemembered(perAppVpn);
            ((VpnAppState) getApplicationContext()).setDebug(forceFips);
            ((VpnAppState) getApplicationContext()).setSsl(thirdParty);
            ((VpnAppState) getApplicationContext()).setUserName(callerPkgName);
            ((VpnAppState) getApplicationContext()).setConnected(hostChecker);
            ((VpnAppState) getApplicationContext()).getConfig()
                .setRemediation(limitedConnection);
            // Each saved value goes to the app state setter called just above, for example
            // "per_app_vpn" to setRemembered and "caller_pkg_name" to setUserName. startSession
            // then uses the saved host and cookie.
            startSession(bookmarkIsPresent, host, cookie);
        }
    }

    /** Starts or resumes the session with the given host and cookie. */
    void startSession(boolean useBookmark,
                              String serverAddress, String sessionCookie) {
        // Only the presence of host and cookie is logged, never their values.
        FileLogger.logDebug("startSession: resumeSession=" + sessionResumable +
                  " host=" + (serverAddress != null ? "y" : "n") +
                  " cookies=" + (sessionCookie != null ? "y" : "n"));
        ((VpnAppState) getApplicationContext()).getConfig().markConnected();
        ErrorReporter.reportError("User signed in.", 0,
                                  this,
                                  (VpnAppState) getApplicationContext());
        // Set when the saved session lacks the cached start URL and both hashes. In that case a
        // resume is refused and a fresh connect is made.
        boolean upgradedFromOldVersion = false;
        Session session =
            ((VpnAppState) getApplicationContext()).getBookmarkManager();
        // An existing session from the bookmark manager is reused. Only a new one from
        // getBookmarkSource gets the cookie, this activity as listener, and a cookie sync.
        if (session == null) {
            session =
                ((VpnAppState) getApplicationContext())
                    .getBookmarkSource(serverAddress);
            session.setCookie(sessionCookie);
            session.addListener(this);
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().sync();
        }
        NotificationHelper.sendDetectionsInfo(this);
        // If the service was upgraded from a version that did not
        // persist certain session parameters, do not resume.
        if (sessionResumable &&
            (TextUtils.isEmpty(PreferenceStore.getVpnStartUrl()) &&
             TextUtils.isEmpty(PreferenceStore.getVpnHashStr()) &&
             TextUtils.isEmpty(PreferenceStore.getVpnSha256HashStr()))) {
            FileLogger.logDebug("startSession: upgraded from a previous version" +
                      " with no session parameters cached");
            // Build.VERSION.SDK_INT 14 is the first Android level with VpnService, so only there
            // is a running VPN stopped before the fresh connect.
            if (Build.VERSION.SDK_INT >= 14) {
                ((VpnAppState) getApplicationContext()).getConnection().stopVpn();
            }
            upgradedFromOldVersion = true;
        }
        // Resume the saved session unless a fresh connect is needed.
        if (sessionResumable && (!useBookmark) && (!upgradedFromOldVersion)) {
            // A failed restore refreshes the app state and closes the activity. A successful one
            // reports success straight to onConnected with errorCode VALUE_0, with no server round
            // trip.
            if (!session.restoreSession()) {
                ((VpnAppState) getApplicationContext()).refresh();
                finish();
                return;
            }
            Toast.makeText(this, getString(R.string.session_restore),
                           Toast.LENGTH_SHORT).show();
            onConnected(session, VALUE_0);
        } else {
            // A per-app connection shows the non-cancellable "starting VPN" message. Other
            // connections get the cancellable progress dialog from showProgress.
            if (perAppVpn == true) {
                setProgressMessage(getString(R.string.starting_vpn,
                                   getString(R.string.app_name)));
            } else {
                showProgress(getString(R.string.data_process));
            }
            // The result arrives later through the SessionListener callbacks onConnected and
            // onDisconnected.
            session.connect();
        }
        // After a connect command from the intent, CODE_6 is handed to ExplicitIntentActivity as
        // the result code and the passed credentials are wiped by resetState.
        if (pendingCommand == VALUE_1) {
            // post that connection request is finished
            ExplicitIntentActivity.setResultCode(CODE_6);
            resetState();
        }
    }

    /**
     * Obtains the token code directly for tokens without PIN, otherwise asks
     * for the PIN. Returns whether the PIN dialog was shown.
     */
    private boolean showPinDialog(int promptId, String host) {
        // Fails with an exception if tokenStore is null, but onCreate finishes the activity before
        // that can happen.
        ProfileRecord record = tokenStore.getTokenMetadata(tokenSerial);
        int tokenType = record.getMode();
        FileLogger.logDebug("token type = " + tokenType);
        boolean showPinDialog = false;
        // Token mode 32 produces the code at once from the record origin with an empty PIN and
        // writes it into password; a null result leaves password as it was. Any other mode returns
        // true and leaves the work to the PIN dialog.
        if (tokenType == 32) {
            tokenPin = ""; // For local store we always use empty string.
            OtpResult result =
                tokenStore.getTokenCode(record.getOrigin(), tokenPin);
            if (result != null)
                password = result.getValue();
        } else {
            showPinDialog = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view =
                LayoutInflater.from(this).inflate(R.layout.pin_dialog, null);
            AlertDialog alert = builder.create();
            EditText pinText = (EditText) view
                .findViewById(R.id.pinText);
            // The key listener and the OK button listener both get the PIN field. The OK listener
            // also gets the host, so entering a PIN can continue the sign-in.
            pinText.setOnKeyListener(new PasswordLengthKeyListener(this,
                                                                   pinText,
                                                                   alert));
            alert.setTitle(promptId);
            alert.setView(view);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                            new PasswordDialogClickListener(this, pinText,
                                                            host));
            alert.show();
        }
        // The caller uses this to know whether sign-in must wait for user input.
        return showPinDialog;
    }

    /** Whether both strings are non-empty. */
    private static boolean bothNonEmpty(String s1, String s2) {
        // Both arguments must be non-null, because equals is called on each and a null throws
        // NullPointerException.
        return !(s1.equals("") || s2.equals(""));
    }

    /** Asks the page to pass its HTML to parseHtmlPage. */
    void requestHtmlParse(WebView v) {
        // Counterpart of startHostCheckSession's showHTML call. The flag tells the JavaScript
        // interface that a parseHtmlPage callback is coming.
        awaitingHtmlParse = true;
        v.loadUrl("javascript:window.HTMLOUT.parseHtmlPage('<head>"
                + "'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
    }

    /**
     * Starts host checking, the certificate login for login pages, or shows
     * the page.
     */
    final void handlePageUrl(WebView view, String url, String html) {
        // Any cancellable progress state is dropped here, before the page is processed.
        progressState = VALUE_0;
        if (html != null && html.contains(HOST_CHECKER_MARKER)) {
            ((VpnAppState) getApplicationContext()).setConnected(true);
            FileLogger.logDebug("is hostcheker");
        }
        if (hostCheckRequested) {
            startHostCheckSession(view, url);
        } else {
            // A URL containing "login.cgi" moves to certificate login on a worker thread, using
            // the profile selected in the spinner and the URL's cookies.
            if (url.contains("login.cgi")) {
                uiHandler.post(new ShowDialogRunnable(this));
                try {
                    VpnAppState appState =
                        (VpnAppState) getApplicationContext();
                    // The spinner's last entry is the manage-connections item and has no matching
                    // profile. For example, with two profiles, position 2 makes get throw, and the
                    // catch below posts a connection failure.
                    VpnProfile profile =
                        (VpnProfile) appState.getHistory().get(
                                                  profileSpinner
                                                      .getSelectedItemPosition());
                    String cookie = readCookies(url);
                    // The URL is passed twice to the runnable, and the network work runs off the
                    // UI thread.
                    new Thread(new CertLoginRunnable(this, profile, url, url,
                                                     cookie)).start();
                } catch (Exception exception) {
                    uiHandler.post(new ConnectionFailureRunnable(this,
                                                                 exception));
                }
            } else {
                // Force the visibility of the WebView control
                // which will in turn show the sign-in web page
                if (webView.getVisibility() == View.GONE) {
                    view.setVisibility(View.VISIBLE);
                    // Focus the first field only if not in KNOX.
                    if (!kioskMode)
                        view.requestFocusFromTouch();
                }
            }
        }
    }

    /** Logs out the session of the host and shows the security policy. */
    private void disconnectSession(String host, String cookie) {
        // Uses the same session lookup as startSession, then logs out and shows the security
        // policy dialog, which also clears the session cookies.
        FileLogger.logDebug("disconnectSession is called for host: " + host);
        Session session =
            ((VpnAppState) getApplicationContext()).getBookmarkManager();
        if (session == null) {
            session =
                ((VpnAppState) getApplicationContext())
                    .getBookmarkSource(host);
            session.setCookie(cookie);
            session.addListener(this);
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().sync();
        }
        // The progress dialog is hidden rather than dismissed, so it can be shown again.
        session.logout();
        if (progressDialog != null)
            progressDialog.hide();
        showSecurityPolicyDialog();
    }

    /** Sets the web view user agent with the application suffix. */
    void setUserAgent(boolean isPerAppVpnConnection) {
        // The spaces added around the captured default keep it apart from the prefix and the
        // suffix.
        if (TextUtils.isEmpty(userAgentBase)) {
            userAgentBase = ' ' + webView.getSettings().getUserAgentString() + ' ';
        }
        // The suffix takes the form first + "(Version-" + version + ")" + last + " ". It is never
        // empty, so the length check below always passes.
        String suffix = String.format("%s(Version-%s)%s ",
                getString(R.string.user_agent_suffix_first),
                getString(R.string.app_version_name),
                getString(R.string.user_agent_suffix_last));
        // A per-app connection adds one more space and the per-app user agent token to the end.
        if (isPerAppVpnConnection == true) {
            suffix =
                suffix + ' ' +
                    getString(R.string.pulseappconnect_useragent);
        }
        if (suffix.length() > 0) {
            // The final string is the user_agent_suffix resource, then " default ", then the
            // suffix. It is copied into the app state so other requests can send the same value.
            webView.getSettings().setUserAgentString(
                                                     getString(R.string.user_agent_suffix) + userAgentBase + suffix);
            ((VpnAppState) getApplicationContext()).setUserAgent(webView
                                                                     .getSettings().getUserAgentString());
            FileLogger.logDebug("UA=" + webView.getSettings().getUserAgentString());
        }
    }

    /** Shows the progress dialog with a cancel button. */
    void showProgress(String msg) {
        // A per-app connection shows no cancel button. Otherwise progressState becomes VALUE_1 and
        // the Cancel button goes to CancelLoadingClickListener.
        if (perAppVpn == true) {
            setProgressMessage(msg);
        } else {
            progressState = VALUE_1;
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(msg);
            progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                                     getString(R.string.cancel),
                                     new CancelLoadingClickListener(this));
            progressDialog.show();
        }
    }

    /** Sets the header title if a custom title is used. */
    private void setHeaderTitle(boolean customTitle) {
        // Obtain the reference for the header title. Set the text if we
        // we have a valid textview.
        TextView headerTitle =
            (TextView) findViewById(R.id.header_title);
        if ((customTitle) && (headerTitle != null)) {
            headerTitle.setText(R.string.sign_in);
        }
    }

    /** Shows the progress dialog without a cancel button. */
    private void setProgressMessage(String message) {
        // Same dialog as showProgress, but only back-navigation and outside touches are blocked;
        // any earlier Cancel button is not removed.
        progressState = VALUE_0;
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /** Handles the page that waited for a scan result. */
    private void processPendingPage(boolean isHostChecker) {
        // The cookie string of the pending URL is passed where the page HTML is expected, so the
        // host checker marker test runs on the cookie text.
        String cookie = readCookies(pendingUrl);
        // true goes through handlePageUrl, including the "login.cgi" certificate path, and false
        // goes through onPageLoaded. pendingUrl is cleared afterwards so the page is handled only
        // once.
        if (isHostChecker) {
            handlePageUrl(webView, pendingUrl, cookie);
        } else {
            onPageLoaded(webView, cookie, pendingUrl);
        }
        pendingUrl = null;
    }

    /** Configures the sign-in web view. */
    private void initWebView() {
        // JavaScript and DOM storage must be enabled, because the sign-in flow injects scripts and
        // reads page HTML through JavaScript.
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Clearing the cache means each sign-in loads pages fresh from the server.
        webView.clearCache(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        String suffix = String.format("%s(Version-%s)%s ",
                getString(R.string.user_agent_suffix_first),
                getString(R.string.app_version_name),
                getString(R.string.user_agent_suffix_last));
        // Builds the user agent without the per-app token; loadSavedSession calls it again with
        // the saved flag.
        setUserAgent(false);
        WebView mywv = webView;
        CookieManager.getInstance().removeExpiredCookie();
        mywv.addJavascriptInterface(new ParseHtmlPageJSInterface(this),
                                    "HTMLOUT");
        webViewClient = new SignInWebViewClient(this, (byte) 0);
        mywv.setWebViewClient(webViewClient);
        mywv.setWebChromeClient(new WebChromeClient());
    }

    /** Returns the cookies of the URL, or null after reporting a failure. */
    final String readCookies(String url) {
        // Returns whatever CookieManager gives for the URL, which can be null when no cookie is
        // stored.
        String cookie = null;
        try {
            CookieManager profile = CookieManager.getInstance();
            cookie = profile.getCookie(url);
        } catch (Exception exception) {
            String message =
                ErrorReporter.getErrorMessage(exception,
                                              R.string.sign_in_failed, this);
            ErrorReporter.reportError(message, 1,
                                      this,
                                      (VpnAppState) getApplicationContext());
            // A failure reports the sign_in_failed message and finishes the activity, but still
            // returns null. Callers continue with that null value.
            finish();
        }
        return cookie;
    }

    /** Determines how a Host Checker sign-in has to proceed. */
    final int checkHostCheckerStatus(String html) {
        // Without the marker and without a retry the result stays code0, so the page is shown or
        // handled normally.
        int ret = code0;
        if (html != null && html.contains(HOST_CHECKER_MARKER)) {
            // The checks run in order and the first match wins. For example, security enabled,
            // application enabled, no threats and spyScanPassed false give code3.
            if (JunosApplication.USE_SECURITY == false) {
                ret = code4;
            } else if (PreferenceStore.isApplicationEnabled() == false) {
                // The app is not registered or the security app is
                // not installed on this endpoint.
                // check for autoregister link
                if (PreferenceStore.hasAutoRegistrationUrl()) {
                    ret = code4;
                } else {
                    ret = code1;
                }
            } else if (ThreatDatabase.getThreatCount(this) > 0) {
                // There are pending issues that haven't been addressed
                ret = CODE_2;
            } else if (spyScanPassed == false) {
                ret = code3;
            } else {
                ret = code0;
            }
        }
        // check for the retry flag after a scan
        if (hostCheckRetry) {
            // a spy scan will be required on exit to retry the host check.
            spyScanRequired = true;
            ((VpnAppState) getApplicationContext()).setConnected(true);
            // After a scan, a retry replaces the earlier result: code CODE_2 while threats remain,
            // code3 while the scan has not passed, otherwise the earlier result stays. It also
            // sets spyScanRequired and connected, and clears the retry flag so it applies only
            // once.
            if (ThreatDatabase.getThreatCount(this) > 0) {
                // There are pending issues that haven't been addressed
                ret = CODE_2;
            } else {
                if (spyScanPassed == false) {
                    ret = code3;
                }
            }
            hostCheckRetry = false;
        }
        return ret;
    }

    /** Sets up the profile spinner. */
    private void setupProfileSpinner() {
        // With USE_PROFILES_SPINNER false the spinner still gets its listener and entries, but the
        // user cannot change the selection.
        profileSpinner =
            (Spinner) findViewById(R.id.profile);
        profileSpinner
            .setOnItemSelectedListener(new ProfileSelectionListener(this));
        if (!JunosApplication.USE_PROFILES_SPINNER)
            profileSpinner.setEnabled(false);
    }

    /** Fills the profile spinner and selects the profile to sign in with. */
    private void populateProfiles() {
        // Spinner positions 0 to n-1 map to history entries. Position n is the manage-connections
        // item added below.
        VpnAppState appState = (VpnAppState) getApplicationContext();
        List<VpnProfile> list = appState.getHistory();
        ArrayList<String> titles = new ArrayList<String>();
        for (VpnProfile profile : list) {
            titles.add(profile.getDisplayName());
        }
        // Added last, so profile positions stay equal to history indexes.
        titles.add(getString(R.string.manage_conn));
        profileAdapter =
            new ArrayAdapter<String>(this,
                                     R.layout.custom_dropdown_resource,
                                     titles);
        profileAdapter
            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(profileAdapter);
        // Reset on every fill, including the repopulation from onConnected.
        spyScanRequired = false;
        // Priority order: a "profileName" extra, then the app state status when getLastUpdate is
        // not -1, then position 0. For example, titles [A, B, manage] and profileName "B" give
        // position 1, and a name that matches no title gives -1 from indexOf.
        int position = VALUE_0;
        if ((intentExtras != null) &&
            (intentExtras.containsKey("profileName"))) {
            // Determine the position from the profile name
            String profileName = getIntent().getStringExtra("profileName");
            position = titles.indexOf(profileName);
        } else if (((VpnAppState) getApplicationContext())
            .getLastUpdate() != -1L) {
            position = appState.getStatus();
        } else {
            // Without any profile there is nothing to sign in to.
            if (appState.getHistory().size() <= 0) {
                // An empty history finishes the activity; the selection below still runs on the
                // manage-connections item at position 0.
                finish();
            }
        }
        profileSpinner.setSelection(position);
    }

    /** Starts the certificate login for the URL on a separate thread. */
    void startLoginThread(String url) {
        // Same steps as the "login.cgi" branch of handlePageUrl, kept here for callers that
        // already know the URL.
        uiHandler.post(new ShowDialogRunnable(this));
        try {
            VpnAppState appState = (VpnAppState) getApplicationContext();
            VpnProfile profile =
                (VpnProfile) appState.getHistory().get(profileSpinner.getSelectedItemPosition());
            String cookie = readCookies(url);
            new Thread(new CertLoginRunnable(this, profile, url, url, cookie))
                .start();
        } catch (Exception exception) {
            uiHandler.post(new ConnectionFailureRunnable(this, exception));
        }
    }

    /** Escapes a value for use inside a single-quoted JavaScript string. */
    static String escapeJs(String value) {
        // Null passes through as null.
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for quotes are not doubled again.
        // For example, a\b' becomes a\\b\' , which keeps the role inside the single-quoted string
        // of the injected script.
        return value.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r");
    }

    /** Follows the link of the page whose text matches the configured role. */
    void selectRoleLink() {
        String role = null;
        // A role passed in through the intent takes priority over the role of the selected
        // profile.
        if (!TextUtils.isEmpty(this.role))
            role = this.role;
        else {
            VpnProfile profile = null;
            profile =
                (VpnProfile) ((VpnAppState) getApplicationContext()).getHistory().get(
                                                                         profileSpinner.getSelectedItemPosition());
            if (profile != null)
                role = profile.getRole();
        }
        if (role != null && !TextUtils.isEmpty(role)) {
            // The script walks every anchor, compares its innerHTML exactly with the role, and
            // follows the href of the first match only. No match leaves the page unchanged.
            webView.loadUrl("javascript:{var script=document.createElement('script');script.type='text/javascript';var role = '"
                + escapeJs(role)
                + "';var aElems = document.getElementsByTagName('a');var aElemsLength = aElems.length;for (var i = 0; i < aElemsLength; i++) {var aElemsRole = aElems[i].innerHTML;var aElemsHref = aElems[i].href;if (aElemsRole == role) {document.location.href =  aElemsHref;break;}}document.getElementsByTagName('head').item(0).appendChild(script); };");
        }
    }

    /** Loads the key and chain of the selected alias and signs in with them. */
    void handleKeyChainAlias(String alias) {
        FileLogger.logDebug("KeyChainAliasCallback aliasSelected = " + alias +
                  " expecting " + expectedCertAlias);
        String cookie;
        // The volatile static is read once into a local, so the checks and the sign-in below all
        // use the same URL.
        final String tempCertUrl = pendingCertUrl;
        cookie = readCookies(tempCertUrl);
        PrivateKey mPrivateKey = null;
        X509Certificate[] mCertChain = null;
        // The key and chain are only read when the URL is set and the selected alias matches the
        // expected one, ignoring case. Otherwise both stay null and are still passed on.
        if (TextUtils.isEmpty(tempCertUrl) ||
            TextUtils.isEmpty(alias) ||
            TextUtils.isEmpty(expectedCertAlias) ||
            (!alias.equalsIgnoreCase(expectedCertAlias))) {
            FileLogger.logError("certUrl=" + tempCertUrl + " certAlias=" +
                       alias + " expecting " + expectedCertAlias);
        } else {
            try {
                mPrivateKey =
                    KeyChain.getPrivateKey(JunosApplication.getInstance(),
                                           alias);
                mCertChain =
                    KeyChain.getCertificateChain(JunosApplication.getInstance(),
                                                 alias);
            } catch (Exception e) {
                FileLogger.logError("KeyChain exception in alias: " + e);
            }
        }
        // Key chain calls block, so the results are handed to the UI thread, where
        // CertificateSignInRunnable continues the sign-in with the URL, alias, key, chain and
        // cookies.
        runOnUiThread(new CertificateSignInRunnable(this, tempCertUrl, alias,
                                                    mPrivateKey, mCertChain,
                                                    cookie));
    }

    /** Builds the script filling in the uuid and msguri inputs. */
    String buildUuidScript() {
        // The script fills the 'uuid' field with the device UUID and the 'msguri' field with the
        // stored IP address. The IP address is only used when checkLicense returns false;
        // otherwise that field gets "".
        String HCid = PreferenceStore.getDeviceUuid();
        String HCmsg = "";
        // The IP address is only sent if the license check fails.
        if (DeviceUtils.checkLicense(getApplicationContext()) == false)
            HCmsg = PreferenceStore.getIpAddress();
        // Each field is only set when the page has an element with that id, so pages without them
        // are left alone.
        String jsToInject =
            "var uuidInput = document.getElementById('uuid');" +
                "if( uuidInput ) {uuidInput.setAttribute('value','" + HCid + "');}" +
                "var msgInput = document.getElementById('msguri');" +
                "if( msgInput ) {msgInput.setAttribute('value','" + HCmsg + "');}";
        return jsToInject;
    }

    /** Continues the sign-in according to the Host Checker status. */
    private void handleHostCheckResult(String url) {
        // Throws when the manage-connections entry is selected, because that position has no
        // history element.
        VpnAppState appState = (VpnAppState) getApplicationContext();
        VpnProfile profile =
            (VpnProfile) appState.getHistory().get(profileSpinner.getSelectedItemPosition());
        String cookie = readCookies(url);
        // The URL's cookie string is what gets searched for the host checker marker.
        int hostCheckStatus = checkHostCheckerStatus(cookie);
        // Nothing happens until the profile is usable and the first onResume has set readyForScan.
        if ((profile.isUsable()) && (readyForScan)) {
            // code0 continues the sign-in. code3 waits for a scan, and processPendingPage later
            // picks up pendingUrl. CODE_2 and code1 hide progress, let the spinner be clicked and
            // show a dialog. code4 rejects the sign-in and stops loading.
            switch (hostCheckStatus) {
                case code3:
                    pendingUrl = url;
                    FileLogger.logDebug("Scan for Spy");
                    startScan(CODE_6);
                    break;
                case CODE_2:
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                    profileSpinner.setClickable(true);
                    showSecurityPolicyDialog();
                    break;
                case code1:
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                    profileSpinner.setClickable(true);
                    showRegisterDialog();
                    break;
                case code4:
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                    showSignInRejected();
                    webView.stopLoading();
                    break;
                case code0:
                    handlePageUrl(webView, url, cookie);
                    break;
            }
        }
    }

    /** Binds the remote service if not bound. */
    private void bindRemoteService() {
        // The Toast here is the only signal of a repeated bind; the existing connection is kept.
        if (remoteServiceConnection == null) {
            remoteServiceConnection = new ServiceBinderConnection(this);
            Intent intent = new Intent();
            intent.setClass(this, RemoteService.class);
            bindService(intent, remoteServiceConnection,
                        Context.BIND_AUTO_CREATE);
        } else {
            Toast.makeText(this,
                           "Cannot bind - service already bound",
                           Toast.LENGTH_SHORT).show();
        }
    }

    /** Whether the cookies contain the DSID cookie. */
    final boolean hasDsidCookie(String cookie) {
        boolean ret;
        // A plain substring test against the dsid_cookie resource string. A null cookie counts as
        // absent.
        if (cookie != null) {
            ret = cookie.contains(getString(R.string.dsid_cookie));
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Unregisters the scan listener and unbinds the remote service.
     */
    private void unbindRemoteService() {
        // The registration call uses the same listener that startScan registered, and any failure
        // is only logged, so the unbind below always runs.
        if (remoteServiceConnection != null) {
            try {
                scanService.connectWithProfile(scanEventHandler);
            } catch (RemoteException exception) {
                FileLogger.logDebug("Unable to unregister Scan Event Handler");
            } catch (Exception exception) {
                FileLogger.logDebug("releaseService exception: " + exception);
            }
            // unbindService is only called when the connection reports it is connected. The field
            // is cleared either way, so a later bind creates a fresh connection.
            if (remoteServiceConnection.isConnected()) {
                unbindService(remoteServiceConnection);
            }
            remoteServiceConnection = null;
        } else {
            Toast.makeText(this,
                           "Cannot unbind - service not bound",
                           Toast.LENGTH_SHORT).show();
        }
    }

    /** Bind to the Host Checker service if not bound. */
    private void bindHcService() {
        // Unlike startHostCheckSession, this start and bind carries no URL or user agent extras.
        if (hcServiceConnection == null) {
            // Create a new connection
            hcServiceConnection = new HostCheckServiceConnection(this);
            Intent intent = new Intent();
            intent.setClass(this, HCService.class);
            startService(intent);
            bindService(intent, hcServiceConnection,
                        Context.BIND_AUTO_CREATE);
        } else {
            FileLogger.logDebug("Cannot bind - HC service already bound");
        }
    }

    /** Safe unbind of the HC service. */
    final void unbindHcService() {
        // Clearing the static field lets any instance bind again, even when the connection never
        // connected and no unbind was made.
        if (hcServiceConnection != null) {
            if (hcServiceConnection.isConnected())
                unbindService(hcServiceConnection);
            hcServiceConnection = null;
        } else {
            FileLogger.logDebug("Cannot unbind - HC service not bound");
        }
    }

    /**
     * Hides the sign-in page, clears the session cookies and shows the
     * security policy issues.
     */
    final void showSecurityPolicyDialog() {
        // Disable the visibility of the WebView control
        // which will in turn hide the sign-in web page
        if (webView.getVisibility() == View.VISIBLE)
            webView.setVisibility(View.GONE);
        // OK goes through DismissAndFinishClickListener; a cancel goes through
        // DismissCancelListener.
        AlertDialog alertDialog =
            new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(
                            getString(R.string.security_policy)
                                + "\n" + getString(R.string.security_issues))
                .setNegativeButton(getString(android.R.string.ok),
                                   new DismissAndFinishClickListener(this))
                .setOnCancelListener(new DismissCancelListener(this)).create();
        // The session cookies are cleared even when the dialog is not shown.
        clearSessionCookies();
        // Showing a dialog on a finishing activity can fail, so the dialog is skipped then.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /** Hides the sign-in page and shows that the sign-in was rejected. */
    final void showSignInRejected() {
        // Disable the visibility of the WebView control
        // which will in turn hide the sign-in web page
        if (webView.getVisibility() == View.VISIBLE)
            webView.setVisibility(View.GONE);
        // Both OK and cancel lead to listeners that finish the activity; no cookies are cleared
        // here.
        AlertDialog alertDialog =
            new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(getString(R.string.sign_in_rejected))
                .setNegativeButton(getString(android.R.string.ok),
                                   new FinishOnClickListener(this))
                .setOnCancelListener(new DismissAndFinishCancelListener(this))
                .create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Hides the sign-in page and asks the user to register now.
     */
    final void showRegisterDialog() {
        // Disable the visibility of the WebView control
        // which will in turn hide the sign-in web page
        if (webView.getVisibility() == View.VISIBLE)
            webView.setVisibility(View.GONE);
        // Yes goes to SecurityRegisterClickListener and No to ChangeConnectionClickListener, so
        // the user can register or pick a different connection.
        AlertDialog alertDialog =
            new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(
                            getString(R.string.security_policy)
                                + " " + getString(R.string.register_now))
                .setPositiveButton(getString(R.string.yes),
                                   new SecurityRegisterClickListener(this))
                .setNegativeButton(getString(R.string.no),
                                   new ChangeConnectionClickListener(this))
                .setOnCancelListener(new DismissOnCancelListener(this))
                .create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /** Prepares and starts the VPN; returns VALUE_2 if permission is asked. */
    private int prepareVpn() {
        // Below SDK 14 there is no VpnService, so the service is only stopped and VALUE_1 is
        // returned.
        if (Build.VERSION.SDK_INT >= 14) {
            Intent intent = null;
            // On the path where NetUtil.isKnoxVpnSupported() is true, only non-per-app connections
            // get a prepare intent. A per-app connection leaves the intent null and is treated as
            // already prepared.
            if (NetUtil.isKnoxVpnSupported()) {
                if (!perAppVpn) {
                    intent = ((VpnAppState) getApplicationContext()).getConnection()
                        .prepareKnox(((VpnAppState) getApplicationContext()).getHostname());
                    FileLogger.logDebug("KNOX prepare intent="+(intent==null ? "null" : "not null"));
                }
            } else {
                // VpnService.prepare returns null when the app already holds VPN consent, and
                // otherwise returns the system consent intent.
                intent = VpnService.prepare(getApplicationContext());
            }
            // With an intent, the result arrives in onActivityResult under VPN_PERMISSION_REQUEST,
            // and onConnected returns early on VALUE_2 so the activity stays open.
            if (intent != null) {
                // Need to prompt the user to accept
                startActivityForResult(intent, VPN_PERMISSION_REQUEST);
                return VALUE_2;
            } else {
                ((VpnAppState) getApplicationContext()).setAutoConnect(true);
                ((VpnAppState) getApplicationContext()).stopService();
            }
        } else {
            ((VpnAppState) getApplicationContext()).stopService();
        }
        // Reached after the direct start, where auto-connect is set and the service is stopped.
        return VALUE_1;
    }

    final VpnAppState getAppContext() {
        return ((VpnAppState) getApplicationContext());
    }

    /** Reads the extras of the starting intent; returns whether a connection was passed in. */
    private boolean readIntentExtras() {
        boolean handled = false;
        // Returns true for a connect command, or for a DSID and HOST pair. A KNOX start and a
        // missing DSID or HOST return false.
        intentExtras = getIntent().getExtras();
        Bundle extras = intentExtras;
        if (extras != null) {
            // A KNOX start keeps the second credentials and turns on kiosk mode, which stops
            // onPageLoaded from taking focus, but writes no preferences.
            if (extras.getBoolean("KNOX")) {
                kioskMode = true;
                password = extras.getString("Password");
                secondUsername = extras.getString("Username2");
                secondPassword = extras.getString("Password2");
            } else {
                // A missing command key reads as 0, so any non-KNOX extras without command 1 take
                // the DSID and HOST branch.
                int command = extras.getInt("Junos Pulse Vpn Command");
                if (command == 1) {
                    pendingCommand = command;
                    String host = extras.getString("Url");
                    username = extras.getString("Username");
                    password = extras.getString("Password");
                    realm = extras.getString("Realm");
                    role = extras.getString("Role");
                    String url = "https://" + host + "/dana/home/index.cgi";
                    // This branch writes no cookie, so loadSavedSession can only resume when a
                    // cookie was saved earlier.
                    SharedPreferences.Editor editor =
                        getSharedPreferences("Cookie Preferences", Context.MODE_PRIVATE).edit();
                    editor.putString("connection", host);
                    editor.putString("real_url", url);
                    editor.putString("name", host);
                    editor.commit();
                } else {
                    String dsid = extras.getString("DSID");
                    String host = extras.getString("HOST");
                    // Both values must be present before anything is written, so a partial pair
                    // leaves the saved preferences untouched.
                    if (dsid == null || host == null) {
                        return handled;
                    }
                    String url = "https://" + host + "/dana/home/index.cgi";
                    SharedPreferences.Editor editor =
                        getSharedPreferences("Cookie Preferences", Context.MODE_PRIVATE).edit();
                    editor.putString("cookies", dsid);
                    editor.putString("connection", host);
                    editor.putString("real_url", url);
                    editor.putString("name", host);
                    // Limited connection is reset for a session handed over through extras.
                    editor.putBoolean("HC_LIMITED_CONN", false);
                    editor.commit();
                }
                // true makes loadSavedSession pass useBookmark, which in startSession forces a
                // fresh connect instead of a restore.
                handled = true;
            }
        }
        return handled;
    }

    /** Clears the values passed in by a connect command. */
    private void resetState() {
        // Empty strings, not nulls, so later TextUtils.isEmpty checks such as selectRoleLink's
        // treat them as unset.
        pendingCommand = 0;
        username = "";
        password = "";
        secondUsername = "";
        secondPassword = "";
        realm = "";
        role = "";
    }

    /** Removes the session cookies. */
    protected final void clearSessionCookies() {
        // The sync manager instance is created before CookieManager removes session cookies.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeSessionCookie();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        FileLogger.logDebug("onActivityResult and resultCode = "+resultCode);
        Session session;
        super.onActivityResult(requestCode, resultCode, result);
        // A granted permission repeats the direct-start steps of prepareVpn. A denial records
        // status 3 with a reason string and turns off auto-connect.
        if (requestCode == VPN_PERMISSION_REQUEST) {
            if (resultCode == RESULT_OK) {
                ((VpnAppState) getApplicationContext()).setAutoConnect(true);
                ((VpnAppState) getApplicationContext()).stopService();
            } else {
                // The reason string is set before the status, matching the order used in
                // onConnected.
                VpnSamsungKnoxService.setAuthFailedString("VPN Permission Not Granted By User");
                VpnSamsungKnoxService.setVpnStatus(3);
                if (perAppVpn == true) {
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                }
                ((VpnAppState) getApplicationContext()).setAutoConnect(false);
                // Log out the portal session unless email or intranet is allowed.
                session =
                    ((VpnAppState) getApplicationContext()).getBookmarkManager();
                // Without a session there is nothing to log out.
                if (session != null) {
                    String emailURL =
                        session.getSessionParameters().getEmailURL();
                    // Email counts as allowed only when the feature flag is on and the session has
                    // a non-empty email URL.
                    boolean emailAllowed =
                        (JunosApplication.USE_EMAIL && emailURL.length() > 0);
                    // Intranet is only considered when email is not allowed and the app state is
                    // still connecting.
                    boolean startPulseAllowed =
                        !emailAllowed && JunosApplication.USE_INTRANET &&
                            ((VpnAppState) getApplicationContext()).isConnecting();
                    // A per-app connection always logs out. Other connections log out only when
                    // neither email nor intranet applies.
                    if ((!emailAllowed && !startPulseAllowed)||(perAppVpn)) {
                        FileLogger.logDebug("onActivityResult: neither Email nor Intranet is allowed, startLogout.");
                        session.logout();
                    }
                }
            }
        } else if (requestCode == KEYCHAIN_ALIAS_REQUEST) {
            // A null result intent gives a null alias, which handleKeyChainAlias rejects and
            // reports without a key.
            final String aliasSelected = result == null ? null : result.getStringExtra("aliasSelected");
            // The key chain is read off the UI thread.
            new Thread(new ActivityResultRunnable(this, resultCode, aliasSelected)).start();
            return;  // return as no need to call finish below
        }
        // A pending exit scan starts before finishing, as it does in onConnected.
        if (spyScanRequired && !spyScanPassed) {
            startScan(CODE_7);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the field is ready for anything that runs during creation.
        selfContext = this;
        super.onCreate(savedInstanceState);
        // Any UI mode other than 0 closes the screen before any view is built.
        if (PreferenceStore.getUiMode() != 0){
            finish();
            return;
        }
        Bundle extras = getIntent().getExtras();
        // A "Refresh" start only closes the activity.
        if (extras != null && extras.getBoolean("Refresh")) {
            finish();
            return;
        }
        // TokenManager is needed by showPinDialog, so a codec failure ends the activity here
        // instead of later.
        try {
            tokenStore = TokenManager.getInstance(this);
        } catch (CodecException exception) {
            exception.printStackTrace();
            finish();
            return;
        }
        // Set to "true" here and back to "false" in onDestroy.
        PreferenceStore.putStringPref("SignInStarted", "true");
        // requestWindowFeature must come before setContentView. Its result decides whether
        // setHeaderTitle writes the custom title.
        boolean customTitle = requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        profileManager = new JunosDbAdapter(this);
        // Created before loadSavedSession, because startSession may show progress straight away.
        progressDialog = new ProgressDialog(this);
        setHeaderTitle(customTitle);
        initCookieSync(this);
        // The WebView is set up before loadSavedSession, whose setUserAgent call needs it.
        initWebView();
        setupProfileSpinner();
        bindRemoteService();
        // Extras are written to preferences before loadSavedSession reads them, so a passed-in
        // session resumes right away.
        boolean extrasPresent = readIntentExtras();
        loadSavedSession(extrasPresent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The only dialog id handled; any other id returns null.
            case FLAG_ONE: {
                AlertDialog.Builder nativeDialog = new AlertDialog.Builder(this);
                nativeDialog.setMessage(getString(R.string.invalid_username_or_password_secondary) + " " +
                                        getString(R.string.re_enter_user_information));
                nativeDialog.setPositiveButton(R.string.cert_dialog_close,
                                               new SignInExitDialogListener(this));
                dialog = nativeDialog.create();
                dialog.setCanceledOnTouchOutside(false);
                // The dialog can only be closed through its button, which goes to
                // SignInExitDialogListener.
                dialog.setCancelable(false);
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        FileLogger.logDebug("onDestroy");
        // Status 8 is recorded first, whatever state the sign-in reached.
        VpnSamsungKnoxService.setVpnStatus(8);
        PreferenceStore.putStringPref("SignInStarted","false");
        // The dialog is dismissed rather than hidden, so its window is released with the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The client is told to suppress callbacks before the field is cleared, so a page that is
        // still loading stops calling into this activity.
        if (webViewClient != null) {
            webViewClient.suppressCallbacks();
            webViewClient = null;
        }
        super.onDestroy();
        // Same release steps as unbindRemoteService, run after super.onDestroy.
        if (remoteServiceConnection != null) {
            try {
                scanService.connectWithProfile(scanEventHandler);
            } catch (RemoteException exception) {
                FileLogger.logDebug("Unable to unregister Scan Event Handler");
            } catch (Exception exception) {
                FileLogger.logDebug("releaseService exception: " + exception);
            }

            if (remoteServiceConnection.isConnected()) {
                unbindService(remoteServiceConnection);
            }
            remoteServiceConnection = null;
        } else {
            Toast.makeText(this,
                    "Cannot unbind - service not bound",
                    Toast.LENGTH_SHORT).show();
        }
        // Releases the static host checker connection, so a later instance can bind again.
        unbindHcService();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle1 = intent.getExtras();
        // A KNOX intent that arrives while this activity runs finishes it and starts a new one
        // with the new intent, so onCreate reads those extras.
        if (bundle1 != null && bundle1.getBoolean("KNOX", false)) {
            FileLogger.logDebug("onNewIntent from KNOX");
            this.finish();
            this.startActivity(intent);
        } else if(bundle1 != null && bundle1.getBoolean("Refresh", false)){
            FileLogger.logDebug("onNewIntent Refresh finish");
            this.finish();
        } else {
            FileLogger.logDebug("onNewIntent not from KNOX");
        }
    }

    @Override
    protected void onPause() {
        // Closes any certificate dialog opened by SslCertDialogs before the activity is paused.
        SslCertDialogs.dismissDialog();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Populate the profiles at the first resume.
        if (firstResume) {
            // Only the first resume fills the spinner and enables handleHostCheckResult. Later
            // resumes keep the user's selection.
            populateProfiles();
            firstResume = false;
            readyForScan = true;
        }
        // The UI mode is checked again, so a mode change while paused closes the screen.
        if (PreferenceStore.getUiMode() != 0){
            finish();
            return;
        }
    }

    @Override
    public final void onConnected(Session session, int errorCode) {
        // The dialog is hidden on every callback, before the error code is looked at.
        if (progressDialog != null) {
            progressDialog.hide();
        }
        FileLogger.logDebug("sessionSyncCompleted: errorCode=" + errorCode);
        // Ends up as VALUE_2 only when prepareVpn started the permission activity.
        int result = 0;
        // On success the checks run in order: the connection must be bound, then VPN capable, then
        // isSuspended must be true. The first failure records status 3 with a reason and the
        // method continues without starting the VPN.
        if (errorCode == VALUE_0) {
            if (!((VpnAppState) getApplicationContext()).getConnection().isBound()) {
                FileLogger.logDebug("sessionSyncCompleted: isVpnServiceConnected false");
                VpnSamsungKnoxService.setAuthFailedString("Device Not VPN Capable");
                VpnSamsungKnoxService.setVpnStatus(3);
            } else {
              if (!((VpnAppState) getApplicationContext()).getConnection().isVpnCapable()) {
                FileLogger.logDebug("sessionSyncCompleted: isVpnCapable false");
                VpnSamsungKnoxService.setAuthFailedString("Device Not VPN Capable");
                VpnSamsungKnoxService.setVpnStatus(3);
              } else {
                // The isSuspended result is stored as vpnEnabled, and false records "VPN Not
                // Enabled".
                boolean vpnEnabled = ((VpnAppState) getApplicationContext()).isSuspended();
                if (!vpnEnabled) {
                  FileLogger.logDebug("sessionSyncCompleted: isVpnEnabled false");
                  VpnSamsungKnoxService.setAuthFailedString("VPN Not Enabled");
                  VpnSamsungKnoxService.setVpnStatus(3);
                } else {
                  // Returning early on VALUE_2 keeps the activity open until onActivityResult
                  // handles the permission result and finishes it.
                  result = prepareVpn();
                  // Keep the activity while the VPN permission is asked.
                  if (result == VALUE_2) {
                      return;
                  }
                }
              }
            }
        }

        // A scan still required on exit starts before the activity finishes or shows an error.
        if (spyScanRequired && !spyScanPassed) {
            startScan(CODE_7);
        }
        // Success always finishes, even after one of the capability checks above failed.
        if (errorCode == VALUE_0) {
            finish();
        } else if (errorCode == 3) {
            // errorCode 3 shows the untrusted certificate dialog and leaves the activity open.
            VpnSamsungKnoxService.setAuthFailedString("Certificate Not From A Trusted Authority");
            VpnSamsungKnoxService.setVpnStatus(3);
            SslCertificate sslCert = new SslCertificate(SSLUtilities
                    .getUntrustedCert());
            SslCertDialogs.showSessionCertDialog(sslCert, this);
        } else if (errorCode == VALUE_1 && sessionResumable) {
            // errorCode VALUE_1 during a resume turns off resuming and fills the spinner again, so
            // the user signs in through the page. errorCode 1 without a resume falls through to
            // the generic failure.
            VpnSamsungKnoxService.setAuthFailedString("Authentication Required");
            VpnSamsungKnoxService.setVpnStatus(3);

            sessionResumable = false;

            // The saved session needs a new sign-in; re-populate the list.
            populateProfiles();
        } else {
            // Any other code reports the failure, shows a toast, turns off resuming and finishes.
            VpnSamsungKnoxService.setAuthFailedString("Post Authentication Error");
            VpnSamsungKnoxService.setVpnStatus(3);
            ErrorReporter.reportError(
                    "Failed to download session parameters",
                    0,
                    this,
                    (VpnAppState) getApplicationContext());
            Toast.makeText(this, getResources().getString(R.string.junos_connection_exception_toast),
                    Toast.LENGTH_LONG).show();
            sessionResumable = false;
            finish();
        }
    }

    @Override
    public final void onDisconnected(Session session, int errorCode) {
        FileLogger.logDebug("sessionLogoutCompleted called with error: " + errorCode);
        // Only detaches this listener from the session; nothing else changes on logout.
        session.removeListener(this);
    }
}
