/*
 * After each page load, the client creates a fresh random token, stores it in the activity's
 * pageUrl and injects a script. If the page has a url element plus a saml or registrationId
 * element, the script navigates to a jnprmsgregister: URL carrying those values and the token.
 * shouldOverrideUrlLoading parses that URL and accepts it only if its auth value equals the stored
 * token. It then clears the token, so it works once, and passes the values to the activity to
 * register.
 */
package net.jalnero.junos.pulse.android.ui;

import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.security.SecureRandom;

import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * WebView client for the registration page. Injects a script that reports the
 * registration parameters through a custom URL scheme, and handles that URL.
 */
final class RegisterWebViewClient extends WebViewClient {
    SecurityRegisterWebActivity activity;

    RegisterWebViewClient(SecurityRegisterWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // An enterprisepin registration page whose URL ends in # closes the activity instead of
        // getting the script.
        if (!TextUtils.isEmpty(url) &&
                url.contains("regType=enterprisepin") && url.endsWith("#")) {
            activity.finish();
            return;
        }
        // The 32 random bytes become a 44-character URL-safe Base64 token ending in one padding
        // '='. Each finished page load replaces the previous token.
        byte [] randBytes = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(randBytes);
        String randString = Base64.encodeToString(randBytes, Base64.URL_SAFE | Base64.NO_WRAP);
        activity.pageUrl = randString;
        // Parameters are appended in the order saml, registrationId, reportUrl, auth, url. Values
        // are inserted as they are, which is why url comes last: the parser gives it the whole
        // remainder.
        String jsCode = "javascript:(function() { var url = document.getElementById('url'); var " +
                "saml = document.getElementById('saml'); var registrationId = document." +
                "getElementById('registrationId'); var reportUrl = document.getElementBy" +
                "Id('reportUrl');if (url && (saml || registrationId)) {     var separator = '?" +
                "';    var loc = \"jnprmsgregister:\";    if (saml) {        loc " +
                "+= separator + \"saml=\" + saml.value;        separator = '&';    }    if (" +
                "registrationId) {        loc += separator + \"registrationId=\" + registrat" +
                "ionId.value;        separator = '&';    }    if (reportUrl) {        loc += sep" +
                "arator + \"reportUrl=\" + reportUrl.value;        separator = '&';    }    loc +=" +
                " separator + \"auth=" + randString + "\";    loc += separator + \"url=\" + url." +
                "value;    window.location = loc;} })()";
        // Loading a javascript: URL runs the script inside the current page.
        view.loadUrl(jsCode);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String loc) {
        // Only the custom scheme is intercepted; every other URL returns false and loads normally
        // in the WebView.
        if (loc.startsWith("jnprmsgregister:")) {
            String xPr = null, xRid = null, xAuth = null, xReportUrl = null, xUrl = null;
            int offset = loc.indexOf('?');
            // A jnprmsgregister URL with no ? is not handled and falls through to return false.
            if (offset != -1) {
                offset++;
                String params = loc.substring(offset);
                // Each pass reads one name=value pair and then drops it from params; unknown names
                // are skipped.
                for (;;) {
                    offset = params.indexOf('=');
                    if (offset == -1) {
                        xUrl = null;
                        break;
                    }
                    String paramName = params.substring(0, offset);
                    int paramValueOffset = offset + 1;
                    offset = params.indexOf('&', paramValueOffset);
                    String paramValue;
                    if (offset == -1) {
                        paramValue = params.substring(paramValueOffset);
                    } else {
                        paramValue = params.substring(paramValueOffset, offset);
                    }
                    if (paramName.equals("saml")) {
                        xPr = paramValue;
                    } else if (paramName.equals("registrationId")) {
                        xRid = paramValue;
                    } else if (paramName.equals("auth")) {
                        xAuth = paramValue;
                    } else if (paramName.equals("reportUrl")) {
                        xReportUrl = paramValue;
                    } else if (paramName.equals("url")) {
                        xUrl = params.substring(paramValueOffset);
                        break;
                    }
                    // If the pairs run out, or a segment has no '=', before url appears, xUrl
                    // stays null.
                    if (offset != -1) {
                        params = params.substring(offset + 1);
                    } else {
                        xUrl = null;
                        break;
                    }
                }
                // The auth value must equal the token from the most recent page load. Clearing it
                // right away makes any later message with the same token fail this check.
                if (activity.pageUrl != null && activity.pageUrl.equals(xAuth)) {
                    activity.pageUrl = null;
                    if (!TextUtils.isEmpty(xReportUrl)) {
                        PreferenceStore.setAutoRegistrationReportUrl(xReportUrl);
                    }
                    // With phone validation active the values go to sendRegistrationRequest,
                    // otherwise to sendRegistrationRetry. Returning true stops the WebView from
                    // loading the custom URL.
                    if (PreferenceStore.isPhoneNumberValidationActive()) {
                        activity.sendRegistrationRequest(xUrl, xPr, xRid);
                    } else {
                        activity.sendRegistrationRetry(xUrl, xPr, xRid);
                    }
                    return true;
                } else {
                    // On a token mismatch both values are shown in a toast and the URL is not
                    // handled.
                    String pageStr = activity.pageUrl != null ? activity.pageUrl : "null";
                    Toast.makeText(activity, "auth: " + xAuth + ", randString: " +
                            pageStr, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }
        return false;
    }
}
