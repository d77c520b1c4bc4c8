/*
 * Connects a sign-in WebView's page script to the hosting sign-in activity. Page HTML arrives
 * through the two JavaScript-callable methods; it is checked for known error texts and login
 * forms, and matching forms cause scripts to be posted back to the WebView that fill in
 * credentials, realm, device id or token codes and submit the form. All shared state lives in
 * fields of the host activity. The awaiting flags let each callback run once per request,
 * nextTokenRequired set by the login step enables the next-token step, and pendingPassword carries
 * a kiosk-mode password from the first page to the token page.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import com.pridarix.engine.OtpResult;
import com.pridarix.store.ProfileRecord;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.htmlparse.HtmlCleanerParser;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.htmlcleaner.TagNode;

/**
 * Keeps no state of its own beyond the host reference; every flag, credential and buffer it reads
 * or writes is a field of the sign-in activity, and only the two annotated public methods are
 * reachable from page script.
 */
class ParseHtmlPageJSInterface {

    ParseHtmlPageJSInterface(final SignInActivity activity) {
        mHost = activity;
    }

    /**
     * Fills in the login form and submits it when the credentials are known.
     */
    final void loginActionWithJavaScript() {

        // The saved profile is looked up by the spinner's selected position, so the history list
        // and the spinner entries must share the same order; the profile may be null, and each
        // later use checks for that.
        VpnAppState appContext = (VpnAppState) mHost.getApplicationContext();
        VpnProfile profile =
            (VpnProfile) appContext.getHistory().get(
                                        mHost.profileSpinner.getSelectedItemPosition());
        // Values typed into the host win over the saved profile; for example, an empty host
        // username with a profile username of "alice" gives "alice".
        String username = null;
        if (!TextUtils.isEmpty(mHost.username))
            username = mHost.username;
        else if (profile != null)
            username = profile.getUsername();

        // The secondary username and password fall back to the primary ones, so forms with a
        // second credential pair get the same values when no separate ones were given.
        String username2 = mHost.secondUsername;
        if (TextUtils.isEmpty(username2))
            username2 = username;

        // Unlike username and realm, the password has no profile fallback, so it is only present
        // when the host holds one.
        String password = null;
        if (!TextUtils.isEmpty(mHost.password))
            password = mHost.password;

        String password2 = mHost.secondPassword;
        if (TextUtils.isEmpty(password2))
            password2 = password;

        String realm = null;
        if (!TextUtils.isEmpty(mHost.realm))
            realm = mHost.realm;
        else if (profile != null)
            realm = profile.getRealm();

        // Decided before nulls become empty strings, so an empty or missing username or password
        // means the form is filled but never submitted automatically.
        boolean isSubmit = false;
        if (!TextUtils.isEmpty(username) &&
            !TextUtils.isEmpty(password))
            isSubmit = true;
        // Nulls are turned into empty strings so the concatenated script gets '' rather than the
        // text null in its value assignments.
        if (username == null)
            username = "";
        if (password == null)
            password = "";
        if (username2 == null)
            username2 = "";
        if (password2 == null)
            password2 = "";
        if (realm == null)
            realm = "";

        // if this is kiosk mode and a token profile, then we have the
        // password of the first page as the tokenCode. Save it here so it
        // can be used on the token page.
        if (mHost.kioskMode && profile != null && profile.isTokenProfile() &&
            TextUtils.isEmpty(mHost.pendingPassword)) {
            // Must run before the host password is cleared below, otherwise the kiosk token PIN
            // would be lost; an existing pendingPassword is kept.
            mHost.pendingPassword = mHost.password;
        }

        // Host credentials are cleared once copied into locals, so a later login call falls back
        // to the profile values and an empty password, and will not auto-submit.
        mHost.username = "";
        mHost.password = "";
        mHost.secondUsername = "";
        mHost.secondPassword = "";
        mHost.realm = "";

        String HCid = PreferenceStore.getDeviceUuid();
        String HCmsg = "";

        // The IP address is only sent if the license check fails.
        if (DeviceUtils.checkLicense(mHost.getApplicationContext()) == false)
            HCmsg = PreferenceStore.getIpAddress();

        // Sets the uuid and msguri hidden inputs only when the page has them. In the login script
        // built below, needsUserInteraction ends false only if a realm option matches realmparam,
        // since the loop breaks on a match. For example, options A and B with realm B: A sets it
        // true, B sets it false and breaks, and the form is submitted; with realm "" both set it
        // true and nothing is submitted. isSubmit is concatenated in as the literal true or false.
        String jsToInject =
            "var uuidInput = document.getElementById('uuid');" +
                "if( uuidInput ) {uuidInput.setAttribute('value','" + HCid + "');}" +
                "var msgInput = document.getElementById('msguri');" +
                "if( msgInput ) {msgInput.setAttribute('value','" + HCmsg + "');}";

        // Java script to enter the username and password.
        mHost.webView
            .loadUrl("javascript:{"
                + "var script=document.createElement('script');"
                + "script.type='text/javascript';"
                + "var inputs = document.getElementsByTagName('input');"
                + "var needsUserInteraction = false;"
                + "var realmparam = '" + SignInActivity.escapeJs(realm) + "';"
                + "for (var idx = 0; idx < inputs.length; idx++) {"
                + "var input = inputs[idx];"
                +

                // Set the user name and user name 2
                "if (input.type == 'text'"
                + " || input.type == 'textarea') { "
                + "if (input.name == 'username') "
                + "{input.value = '" + SignInActivity.escapeJs(username) + "';}"
                + "else if (input.name == 'user#2' || input.name == 'userSecondary') "
                + "{input.value = '" + SignInActivity.escapeJs(username2) + "';}"
                + "if (input.name == 'realm') "
                + "{input.value = realmparam}" +
                "}" +

                // Set the passwords
                "if (input.type == 'password')"
                + " { "
                + "if (input.name == 'password') "
                + "{input.value = '" + SignInActivity.escapeJs(password) + "';}"
                + "else if (input.name == 'password#2' || input.name == 'passwordSecondary') "
                + "{input.value = '" + SignInActivity.escapeJs(password2) + "';}"
                + "}"
                + "}"
                // Set the uuid and msg hidden inputs if script is present
                + jsToInject

                // fill in the realm choice list
                + "var selects = document.getElementsByTagName('select');"
                +
                "for (var idx = 0; idx < selects.length; idx++) {"
                + "var select = selects[idx];"
                + "if (select.name == 'realm') {"
                +

                // With several realms to choose from the form is switched
                // from POST to GET.
                "if (select.options.length > 1) {"
                + "var form = document.getElementById('frmLogin');"
                + "if (form && form.method && form.method == 'POST')" +
                " form.method = 'GET';"
                + "}"
                + "for (var j = 0; j < select.options.length; j++) {"
                + "var option = select.options[j];"
                + "if (option.value == realmparam) {"
                + "needsUserInteraction = false;"
                + "option.selected = true;"
                + "break;"
                + "} else {"
                + "needsUserInteraction = true;"
                + "}"
                + "}"
                + "}"
                + "}"

                +

                // Submit only if username and password are present and the
                // realm needs no choice by the user.
                "if ((" + isSubmit + ") && !needsUserInteraction) {"
                + "var frms = document.getElementsByName('frmLogin');"
                + "frms[0].submit();"
                + "}"
                + "document.getElementsByTagName('head').item(0)"
                + ".appendChild(script);"
                + " };");

        // For token profiles a second script is queued after the login script; setting
        // nextTokenRequired lets parseContent run the next-token step when a frmNextToken form
        // appears.
        if (profile != null && profile.isTokenProfile()) {
            // set pin in next token page.
            mHost.nextTokenRequired = true;
            // The pending password is taken and cleared so it fills at most one token page.
            String password_ = mHost.pendingPassword;
            mHost.pendingPassword = null;

            boolean submitNextToken = false;
            if (!TextUtils.isEmpty(password_))
                submitNextToken = true;

            // Java script to enter the token code.
            mHost.webView
                .loadUrl("javascript:{"
                    + "var script=document.createElement('script');"
                    + "script.type='text/javascript';"
                    + "if ((" + submitNextToken + ")) {"
                    + "var inputs = document.getElementsByTagName('input');"
                    + "for (var idx = 0; idx < inputs.length; idx++) {"
                    + "var input = inputs[idx];"
                    +

                    // Set the passwords
                    "if (input.type == 'password')"
                    + " { "
                    + "if (input.name == 'password' ||"
                    + " input.name == 'password#2' ||"
                    + " input.name == 'passwordSecondary') "
                    + "{input.value = '" + SignInActivity.escapeJs(password_) + "';}"
                    + "}"
                    + "}"
                    + "}"

                    // Script to modify the behavior of the sign in form to
                    // transform sign-in to enter PIN.
                    + "function findLabel(name) {"
                    + "var label = document.getElementById('label_' + name);"
                    + "if (!label) {label = document.getElementById(name + 'Label');}"
                    + "if (label) return label;"
                    + "var labels = document.getElementsByTagName('label');"
                    + "for (var ii = 0; ii < labels.length; ii++) {"
                    + "if (labels[ii].htmlFor == name) {"
                    + "return labels[ii];"
                    + "}"
                    + "}"
                    + "return null;"
                    + "}"

                    // change the form to accept the PIN dialog
                    + "var form = document.getElementById('frmLogin');"
                    + "form.method = 'GET';"
                    + "form.action = 'junospulse://';"

                    // Change password label to clarify for token use case.
                    + "var passwordLabel = findLabel('password');"
                    + "if (passwordLabel) {"
                    + "passwordLabel.innerHTML = 'PIN';"
                    + "}"
                    +

                    // Submit the PIN if pin is present
                    "if ((" + submitNextToken + ")) {"
                    + "var frms = document.getElementsByName('frmLogin');"
                    + "frms[0].submit();"
                    + "}"
                    + "document.getElementsByTagName('head').item(0)"
                    + ".appendChild(script);"
                    + "};");

        }
    }

    /**
     * Shows the dialog for entering and confirming a new PIN.
     */
    private void newPinActionWithJavaScript() {
        // Builds a PIN entry dialog from the pin_dialog layout; the second PIN field and its title
        // are shown so the PIN must be entered twice.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(mHost.selfContext);
        View view =
            LayoutInflater.from(mHost.selfContext).inflate(
                                                           R.layout.pin_dialog, null);
        // The dialog is created before its view is attached, so the key listeners can receive the
        // dialog instance; the view is set further down.
        AlertDialog alert = builder.create();
        EditText pinText =
            (EditText) view
                .findViewById(R.id.pinText);
        TextView pin2Title =
            (TextView) view
                .findViewById(R.id.pin2Title);
        EditText pinText2 =
            (EditText) view
                .findViewById(R.id.pinText2);

        pin2Title.setVisibility(View.VISIBLE);
        pinText2.setVisibility(View.VISIBLE);

        pinText.setOnKeyListener(new PinKeyListener(this, pinText,
                                                    alert));
        pinText2.setOnKeyListener(new ConfirmPinKeyListener(this, pinText,
                                                            alert));

        alert.setTitle(R.string.createNewPinDialogTitle);
        alert.setView(view);
        // The positive button gets both fields so its listener can compare the PIN with its
        // confirmation.
        alert.setButton(AlertDialog.BUTTON_POSITIVE,
                        mHost.getString(R.string.ok),
                        new PinConfirmClickListener(this, pinText, pinText2));
        alert.show();
    }

    /** Fills in the next token code and submits the next token form. */
    final void nextTokenActionWithJavaScript() {
        // The token code comes from the store using the origin of the record for tokenSerial and
        // the PIN held by the host.
        ProfileRecord record =
            mHost.tokenStore.getTokenMetadata(mHost.tokenSerial);
        OtpResult result =
            mHost.tokenStore.getNextTokenCode(record.getOrigin(),
                                              mHost.tokenPin);
        // A null result leaves the code empty, and the script still submits frmNextToken with an
        // empty password.
        String code = "";
        if (result != null)
            code = result.getValue();

        // Java script to enter the next token code.
        mHost.webView
            .loadUrl("javascript:{"
                + "var script=document.createElement('script');"
                + "script.type='text/javascript';"
                + "var inputs = document.getElementsByTagName('input');"
                + "for (var idx = 0; idx < inputs.length; idx++) {"
                + "var input = inputs[idx];"

                + "if (input.type == 'password') { if (input.name == 'password')"
                + " {input.value = '" + SignInActivity.escapeJs(code) + "';}" + "}"

                + "}"

                // Submit the next token page
                + "var frms = document.getElementsByName('frmNextToken');"
                + "frms[0].submit();"
                + "document.getElementsByTagName('head').item(0)"
                + ".appendChild(script);"
                + " };");
    }

    /** Reports known errors of the page and handles its login forms. */
    private void parseContent(String html) {
        // report error for "You do not have permission" and cert checks.
        if (html.contains("You do not have permission to login.")) {
            // Both known error texts set a failure string on the VPN service together with status
            // 3; the form scan below still runs afterwards.
            FileLogger.logDebug("parseContent found " +
                      "[You do not have permission to login.]");
            VpnSamsungKnoxService.setAuthFailedString("Access Denied");
            VpnSamsungKnoxService.setVpnStatus(3);
        } else if (html.contains("Check that your certificate is valid and up-to-date, and try again.")) {
            FileLogger.logDebug("parseContent found " +
                             "[Check that your certificate is valid and up-to-date, and try again.]");
            VpnSamsungKnoxService.setAuthFailedString("Certificate Missing or Invalid");
            VpnSamsungKnoxService.setVpnStatus(3);
        }

        // The HTML is cleaned into a tag tree and every form element is collected, nested ones
        // included because of the true flag.
        HtmlCleanerParser newInstance = new HtmlCleanerParser();
        TagNode[] findTagsByElement = null;
        try {
            findTagsByElement = newInstance.cleanHtml(html).getElementsByName("form", true);

            // The null check sits in the loop condition, so a null result skips the loop instead
            // of throwing.
            for (int i = 0; (findTagsByElement != null &&
                 i < findTagsByElement.length); i++) {
                String name = findTagsByElement[i].getAttributeByName("name");
                String action = findTagsByElement[i].getAttributeByName("action");

                // A form missing either name or action ends the whole scan, so forms after it are
                // not examined.
                if (name == null || action == null) {
                    return;
                }
                // Only forms posting to login.cgi are handled. The scripts are posted to the
                // WebView so they run on its UI thread, because JavaScript interface calls arrive
                // on a different thread.
                if (action.contains("login.cgi")) {
                    if (name.equals("frmLogin")) {
                      mHost.webView.post(new LoginScriptRunnable(this));
                    }
                    // The next-token form is handled only after a token-profile login has set
                    // nextTokenRequired.
                    if (mHost.nextTokenRequired && name.equals("frmNextToken")) {
                      mHost.webView.post(new NextTokenScriptRunnable(this));
                    }
                }
            } // for loop.
        } catch (IOException e) {
            // A cleaning failure is only printed, and no form scripts are posted for that page.
            e.printStackTrace();
        }
    }

    /**
     * Receives the page HTML requested for parsing.
     */
    @JavascriptInterface
    public void parseHtmlPage(String html) {
        //If we are awaiting parsing, then don't do this twice.
        if (!mHost.awaitingHtmlParse)
            return;
        // The flag is cleared before parsing, so repeated callbacks are ignored until the host
        // sets it again for a new request.
        mHost.awaitingHtmlParse = false;
        // Trimming matters for the contains checks and keeps whitespace-only differences out of
        // the parse.
        html = html.trim();
        parseContent(html);
    }

    /** Receives the page HTML requested for host checking. */
    @JavascriptInterface
    public void showHTML(String html) {
        // Only an expected call is handled.
        if (!mHost.awaitingHtmlShow) {
            // A call that was not requested is reported as an error with code 1 and otherwise
            // ignored.
            final VpnAppState param =
                (VpnAppState) mHost.getApplicationContext();
            ErrorReporter.reportError("Unauthorized access to HCJSInterface",
                                      1,
                                      mHost, param);
            return;
        }
        // Cleared before the length check, so an oversized page still uses up the pending request.
        mHost.awaitingHtmlShow = false;
        html = html.trim();
        // Pages of 2000 characters or more leave hostCheckRequested and the buffer unchanged.
        if (html.length() >= EXPECTED_PAGE_LENGTH) {
            return;
        }
        // Only an exact, case-insensitive match of the whole trimmed text requests a host check,
        // which is also reported with code 0.
        if (html.compareToIgnoreCase("my APP") == 0) {
            mHost.hostCheckRequested = true;
            ErrorReporter.reportError("HostCheck Requested.",
                                      0,
                                      mHost,
                                      (VpnAppState) mHost.getApplicationContext());
        } else {
            // An existing non-empty buffer is emptied and refilled in place; a null or empty
            // buffer is replaced by a new one holding the page.
            if (mHost.htmlBuffer != null && mHost.htmlBuffer.length() > 0) {
                mHost.htmlBuffer.delete(0, mHost.htmlBuffer.length());
                mHost.htmlBuffer.append(html);
            } else {
                mHost.htmlBuffer = new StringBuffer(html);
            }
        }
    }

    /**
     * Set once by the constructor; every method dereferences it without a null check.
     */
    SignInActivity mHost = null;

    /** Pages of this length or longer are not stored. */
    private static final int EXPECTED_PAGE_LENGTH = 2000;
}
