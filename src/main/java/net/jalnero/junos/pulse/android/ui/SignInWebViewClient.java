/*
 * WebView client for the VPN sign-in page that turns each server page into app actions. Page
 * starts show progress. Page finishes inspect the URL and cookies to run host checks and to record
 * failure reasons and status on the VPN service class. Once a session cookie appears, it saves
 * connection details, sends a stop message to the bound service and starts the session. It also
 * answers HTTP auth requests and SSL errors with dialogs, and intercepts custom-scheme and login
 * URLs. Its state lives in the SignInActivity fields it reads and writes, and suppressCallbacks
 * turns most of this handling off.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import com.pridarix.engine.OtpResult;
import com.pridarix.store.ProfileRecord;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.SslCertDialogs;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class SignInWebViewClient extends WebViewClient {
	final String tag = "StopWebViewClient";
	final SignInActivity activity;
	/**
	 * Set only by suppressCallbacks and never cleared here. While it is true, onPageFinished skips
	 * its cookie and session block, onPageStarted shows no progress, and auth dialogs are not
	 * shown.
	 */
	private boolean stopped = false;
	
	private SignInWebViewClient(SignInActivity activity) {
		this.activity = activity;
	}

	/**
	 * The byte argument is ignored; this package-visible constructor only delegates to the private
	 * one.
	 */
	SignInWebViewClient(SignInActivity activity, byte unused) {
		this(activity);
	}

	/**
	 * Shows dialog 1 only for the failed-auth welcome URL with auth=2; onPageFinished makes the
	 * same check inline.
	 */
	private void showAuthFailure(String url) {
		if (url.contains("welcome.cgi?p=failed&auth=2"))
			activity.showDialog(1);
	}

	/**
	 * One-way switch: once this is called, the stopped flag stays true for the life of this
	 * client.
	 */
	public void suppressCallbacks() {
		stopped = true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Cleared on every finished load; onPageStarted and shouldOverrideUrlLoading set it again
		// for welcome.cgi URLs.
		activity.awaitingHtmlShow = false;
		if (activity.hostCheckRequested) {
			view.setVisibility(View.GONE);
		}
		if (url.contains("welcome.cgi?p=failed&auth=2"))
			activity.showDialog(1);
		
		// Remediation page: clear the session cookie on install failure.
		if (url.contains("remediate.cgi")) {
			if (url.contains("step=installfail")) {
				FileLogger.logDebug("Clear Session cookie");
				activity.clearSessionCookies();
			}
			// Every remediate.cgi page marks remediation in the config, not just the
			// install-failure step. properties is dropped when MSGURL1 holds anything other than
			// none; a missing key counts as none.
			activity.getAppContext().getConfig().setRemediation(true);
			if (activity.properties != null
			        && !activity.properties.getProperty("MSGURL1", "none")
					.equalsIgnoreCase("none"))
				activity.properties = null;
		}

		// Role selection pages go to selectRoleLink, and every other page goes to the HTML parser.
		if (url.contains("p=select-role")) {
			activity.selectRoleLink();
		} else
			activity.requestHtmlParse(view);

		// The rest runs only while callbacks are not suppressed and the activity is ready for a
		// scan.
		if (!stopped
		        && activity.readyForScan) {
			final String cookies = activity.readCookies(url);
			// The status is computed once from the cookies and drives the switch below. The
			// spinner is made clickable before any branch runs.
			final int status = activity.checkHostCheckerStatus(cookies);
			activity.profileSpinner.setClickable(true);
			// Progress state 2 skips the whole block below; any other state is first reset to 0.
			if (activity.progressState == 2) {
			} else {
				activity.progressState = 0;
				// Before the app context is initialized, a welcome.cgi URL is stored as the server
				// URL.
				if (!activity.getAppContext().isInitialized() && url.contains("welcome.cgi")) {
					activity.getAppContext().setServerUrl(url);
				}
				if (cookies != null) {
					if (activity.hasDsidCookie(cookies)) {
						FileLogger.logDebug("DSID set");
					}
				}
				// The status switch runs only when all of these hold: the page is hidden or the
				// spy scan has not passed, the context is initialized and not closed, and no
				// session cookie is present yet.
				if (((view.getVisibility() == View.GONE) || !activity.spyScanPassed)
				        && !activity.getAppContext().isClosed()
						&& activity.getAppContext().isInitialized()) {
					if (!activity.hasDsidCookie(cookies)) {
						switch (status) {
						case 0:
							activity.onPageLoaded(view, cookies, url);
							break;
						case 1:
							if (activity.progressDialog != null)
								activity.progressDialog.hide();
							activity.profileSpinner.setClickable(true);
							activity.showRegisterDialog();
							break;
						case 2:
							if (activity.progressDialog != null)
								activity.progressDialog.hide();
							activity.profileSpinner.setClickable(true);
							activity.showSecurityPolicyDialog();
							break;
						// The URL is kept in pendingUrl and the page stays hidden before the scan
						// with CODE_0 starts.
						case 3:
							FileLogger.logDebug("Scan for SPY");
							view.setVisibility(View.GONE);
							activity.pendingUrl = url;
							activity.startScan(SignInActivity.CODE_0);
							break;
						case 4:
							if (activity.progressDialog != null)
								activity.progressDialog.hide();
							activity.showSignInRejected();
							activity.webView.stopLoading();
							break;
						}
					}
				}

				FileLogger.logDebug("On page finished : " + url);
				// Maps the p value of a welcome.cgi URL to a reason string on the VPN service
				// class. The checks use contains and run in order, so welcome.cgi?p=failed&auth=2
				// matches the first branch and gives Authentication Failed. Both max-sessions and
				// too-many give Too Many Sessions, and an unlisted p value leaves vpnFailure
				// false.
				boolean vpnFailure = false;
				if (url.contains("welcome.cgi?p=")) {
					if (url.contains("welcome.cgi?p=failed")) {
						vpnFailure = true;
						VpnSamsungKnoxService
								.setAuthFailedString("Authentication Failed");
					} else if (url.contains("welcome.cgi?p=not-allowed")) {
						vpnFailure = true;
						VpnSamsungKnoxService
								.setAuthFailedString("Access Denied");
					} else if (url.contains("welcome.cgi?p=admins-only")) {
						vpnFailure = true;
						VpnSamsungKnoxService
								.setAuthFailedString("Access Denied");
					} else if (url.contains("welcome.cgi?p=ip-denied")) {
						vpnFailure = true;
						VpnSamsungKnoxService
								.setAuthFailedString("Address Denied");
					} else if (url.contains("welcome.cgi?p=ua-denied")) {
						vpnFailure = true;
						VpnSamsungKnoxService
								.setAuthFailedString("Browser Denied");
					} else if (url.contains("welcome.cgi?p=no-auth")) {
						vpnFailure = true;
						VpnSamsungKnoxService
								.setAuthFailedString("Not Authenticated");
					} else if (url.contains("welcome.cgi?p=ip-blocked")) {
						vpnFailure = true;
						VpnSamsungKnoxService
								.setAuthFailedString("Address Blocked");
					} else if (url.contains("welcome.cgi?p=short-passwd")) {
						vpnFailure = true;
						VpnSamsungKnoxService
								.setAuthFailedString("Password Too Short");
					} else if (url.contains("welcome.cgi?p=ssl-v3")) {
						vpnFailure = true;
						VpnSamsungKnoxService
								.setAuthFailedString("SSL v3 Required");
					} else if (url.contains("welcome.cgi?p=ssl-weak")) {
						vpnFailure = true;
						VpnSamsungKnoxService
								.setAuthFailedString("SSL Stronger Ciphers Required");
					} else if (url.contains("welcome.cgi?p=admin-recovery")) {
						VpnSamsungKnoxService.setAuthFailedString("Disabled by Admin");
						vpnFailure = true;
					} else if (url.contains("welcome.cgi?p=changed-password")) {
						VpnSamsungKnoxService.setAuthFailedString("Password Change Required");
						vpnFailure = true;
					} else if (url.contains("welcome.cgi?p=account-locked-out")) {
						VpnSamsungKnoxService.setAuthFailedString("Account Disabled");
						vpnFailure = true;
					} else if (url.contains("welcome.cgi?p=account-expired")) {
						VpnSamsungKnoxService.setAuthFailedString("Account Expired");
						vpnFailure = true;
					} else if (url.contains("welcome.cgi?p=no-access")) {
						VpnSamsungKnoxService.setAuthFailedString("Authentication Denied");
						vpnFailure = true;
					} else if (url.contains("welcome.cgi?p=max-sessions")) {
						VpnSamsungKnoxService.setAuthFailedString("Too Many Sessions");
						vpnFailure = true;
					} else if (url.contains("welcome.cgi?p=feature-unlicensed")) {
						VpnSamsungKnoxService.setAuthFailedString("Feature Not Licensed");
						vpnFailure = true;
					} else if (url.contains("welcome.cgi?p=denied-checkhostname")) {
						VpnSamsungKnoxService.setAuthFailedString("Hostname Denied");
						vpnFailure = true;
					} else if (url.contains("welcome.cgi?p=no-roles")) {
						VpnSamsungKnoxService.setAuthFailedString("No Role");
						vpnFailure = true;
					} else if (url.contains("welcome.cgi?p=too-many")) {
						VpnSamsungKnoxService.setAuthFailedString("Too Many Sessions");
						vpnFailure = true;
					} else if (url.contains("welcome.cgi?p=installfail")) {
						VpnSamsungKnoxService.setAuthFailedString("Install Failed");
						vpnFailure = true;
					} else if (url.contains("welcome.cgi?p=revoked-cert")) {
						VpnSamsungKnoxService.setAuthFailedString("Certificate Revoked");
						vpnFailure = true;
					} else if (url.contains("welcome.cgi?p=wrong-cert")) {
						VpnSamsungKnoxService.setAuthFailedString("Wrong Certificate");
						vpnFailure = true;
					} else if (url.contains("welcome.cgi?p=passwordExpiration")) {
						VpnSamsungKnoxService.setAuthFailedString("Password Expired");
						vpnFailure = true;
					}
				}
				// Any mapped failure sets VPN status 3; the progress dialog is hidden here only in
				// per-app VPN mode.
				if (vpnFailure) {
					VpnSamsungKnoxService.setVpnStatus(3);
					if (activity.perAppVpn && (activity.progressDialog != null))
						activity.progressDialog.hide();
				}
				// A session cookie ends the web flow: the view is hidden and loading stopped
				// before the details are saved and the session started.
				if (activity.hasDsidCookie(cookies)) {
					activity.webView.setVisibility(View.GONE);
					activity.webView.stopLoading();
					try {
						URL url2 = new URL(url);
						String dnsw;

						try {
							// WebViewClient callbacks run on the UI thread, where Android can
							// throw NetworkOnMainThreadException for this lookup. On that
							// exception or an unknown host, the host name itself is saved as the
							// connection value.
							InetAddress dns = InetAddress.getByName(url2.getHost());
							dnsw = dns.getHostAddress();
						} catch (UnknownHostException uhe) {
							activity.getPackageName();
							FileLogger.logDebug("Unalbe" + " to resolve conenction address " + url2.getHost());
							dnsw = url2.getHost();
						} catch (NetworkOnMainThreadException nme) {
							FileLogger.logDebug("Unalbe" + " to resolve conenction address " + url2.getHost());
							dnsw = url2.getHost();
						}

						// commit writes synchronously, so the cookies, connection address and
						// context flags are stored before startSession is called below.
						SharedPreferences settings = activity.getSharedPreferences("Cookie Preferences",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("cookies", cookies);
						editor.putString("connection", dnsw);
						editor.putString("real_url", activity.getAppContext().getServerUrl());
						editor.putString("name", activity.getAppContext().getHostname());
						editor.putBoolean("per_app_vpn", activity.getAppContext().isSecured());
						editor.putBoolean("force_fips", activity.getAppContext().isLocked());
						editor.putBoolean("third_party_vpn", activity.getAppContext().isEnabled());
						editor.putString("caller_pkg_name", activity.getAppContext().getUserName2());
						editor.putBoolean("host_checker", activity.getAppContext().isSynchronizing());
						editor.putBoolean("HC_LIMITED_CONN", activity.getAppContext().getConfig().isLimited());
						editor.commit();
						
						// Message 4 is sent once, and the static messenger is cleared so the
						// message is not sent again. If sending throws, the error is reported and
						// the messenger is kept.
						if (SignInActivity.serviceMessenger != null) {
							try { 
								Message msg = Message.obtain(null, 4);
								SignInActivity.serviceMessenger.send(msg);
								SignInActivity.serviceMessenger = null;
								FileLogger.logDebug("onServiceConnected sent MSG_STOP_SERVICE");
							} catch (RemoteException r) {
								String errorMsg = "Exception in sending MSG_STOP_SERVICE to HCService";
		                        ErrorReporter.reportError(errorMsg, 0, activity, activity.getAppContext());  
							}
						}

						// The first startSession argument is true only when a spy scan is required
						// and the threat database holds at least one entry.
						if (activity.spyScanRequired && ThreatDatabase.getThreatCount(activity) > 0) {
							activity.startSession(true, url2.getHost(), cookies);
						} else {
							activity.startSession(false, url2.getHost(), cookies);
						}
					} catch (MalformedURLException mue) {
						// A malformed URL is only logged: no preferences are saved and no session
						// starts.
						FileLogger.logError(mue);
					}
				} else {
					// Without a session cookie, this branch only hides the progress dialog.
					if (activity.progressDialog != null)
						activity.progressDialog.hide();
				}
			}
		}
	}

	/**
	 * The progress text differs in per-app VPN mode, and pageError is reset for the new load. Both
	 * happen only when the activity is ready for a scan and not stopped.
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		FileLogger.logInfo2("On page started : " + url);
		if (activity.readyForScan && !stopped) {
			activity.profileSpinner.setClickable(false);
			if (activity.perAppVpn) {
				activity.showProgress(activity.getString(R.string.starting_vpn,
						activity.getString(R.string.app_name)));
			} else
				activity.showProgress(activity.getString(R.string.loading));
			activity.pageError = false;
		}
		// welcome.cgi pages set awaitingHtmlShow even when callbacks are suppressed.
		if (url.contains("welcome.cgi")) {
			activity.awaitingHtmlShow = true;
		}
	}

	/**
	 * Any load error is shown as a toast, reported, and passed to the VPN service class as the
	 * failure reason with status 3. Resetting spyScanPassed lets onPageFinished run the status
	 * switch again on a later page.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Toast.makeText(activity, description, Toast.LENGTH_LONG).show();
        ErrorReporter.reportError(description, 1, activity, activity.getAppContext());  

		if (view != null)
			view.setVisibility(View.GONE);

		activity.spyScanPassed = false;
		if (activity.profileSpinner != null)
			activity.profileSpinner.setClickable(true);
		FileLogger.logDebug("onReceivedError errorCode="+errorCode+
				" description="+description +" failingUrl="+failingUrl);
		activity.pageError = true;
		VpnSamsungKnoxService.setAuthFailedString(description);
		VpnSamsungKnoxService.setVpnStatus(3);
		if (activity.progressDialog != null)
			activity.progressDialog.hide();
	}

	/**
	 * Builds one credentials dialog per request. Submit passes the fields to handler.proceed and
	 * cancelling calls handler.cancel; both close the dialog. When stopped, the dialog is built
	 * but not shown.
	 */
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
			String realm) {
		LayoutInflater factory = LayoutInflater.from(activity);
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setTitle(R.string.app_name);
		final View inputView = factory.inflate(R.layout.autentication_dialog, null);
		EditText usernametv = (EditText) inputView.findViewById(R.id.username);
		EditText passwordtv = (EditText) inputView.findViewById(R.id.password);
		((Button) inputView.findViewById(R.id.submit)).setOnClickListener(
				new SubmitCredentialsListener(this, handler, usernametv, passwordtv, dialog));
		dialog.setView(inputView);
		dialog.setOnCancelListener(new CancelAuthListener(this, handler, dialog));
		
		if (!stopped)
		    dialog.show();
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// When a trusted server certificate is required, the user gets no choice: the dialog's OK
		// button finishes the sign-in activity. Otherwise the handler and certificate go to the
		// shared SSL dialog.
		if (PreferenceStore.isVpnTrustedServerCertRequired()) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setTitle(R.string.connection_failed_title);
			alertDialog.setMessage(R.string.connection_failed_message);
			alertDialog.setPositiveButton(R.string.ok, new FinishOnClickListener2(this));
			alertDialog.show();
		} else
			SslCertDialogs.showSslErrorDialog(handler, error.getCertificate(), activity);
	}

	/**
	 * Returning true means this client handled the URL and the WebView does not load it; false
	 * lets the WebView load it as usual.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		boolean handled = false;
		final int pos = activity.profileSpinner.getSelectedItemPosition();
		// The selected spinner position indexes the history list. A position past its end is
		// logged, and the URL is left to the WebView.
		if (pos >= activity.getAppContext().getHistory().size()) {
			FileLogger.logError2("position out of bound in shouldOverrideUrlLoading");
		} else {

			VpnProfile profile = (VpnProfile) activity.getAppContext().getHistory().get(pos);

			if (url.contains("junospulse://")) {
				FileLogger.logDebug("received junospulse:// URL");
				// A custom-scheme URL on a profile without a soft token returns false, so it is
				// not handled here.
				if (!profile.isTokenProfile()) {
					FileLogger.logDebug("Soft token not configured."
					        + " Pass junospulse:// URL to system");
				} else {
					Uri uri = Uri.parse(url);
					// The PIN comes from the URL's password query parameter, and the profile's
					// stored password is used as the token serial.
					activity.tokenPin = uri.getQueryParameter("password");
					activity.tokenSerial = profile.getPassword();
					ProfileRecord token = activity.tokenStore.getTokenMetadata(activity.tokenSerial);
					OtpResult otpResult = null;

					if (token != null) {
						otpResult = activity.tokenStore.getTokenCode(token.getOrigin(), this.activity.tokenPin);
					} else {
						FileLogger.logDebug("active token is null");
					}
					String pwd = this.activity.tokenPin;

					// Without an OTP, the PIN alone is submitted. Modes 31 and 33 submit the OTP
					// alone; other modes append it to the PIN, so PIN 1234 and OTP 567890 give
					// 1234567890.
					if (otpResult == null) {
						FileLogger.logDebug("Not able to get OTP. Invalid PIN entered");
					} else {
						if (token.getMode() == 31) {
							pwd = otpResult.getValue();
						} else if (token.getMode() == 33) {
							pwd = otpResult.getValue();
						} else {
							pwd += otpResult.getValue();
						}
					}
					// escape the value for the JavaScript string literal below
					if (pwd != null)
						pwd = pwd.replace("\\", "\\\\").replace("'", "\\'");
					// fill otp value in password field and submit the login
					// form
					this.activity.webView
							.loadUrl("javascript:{var script=document.createElement('script');script.type='text/javascript';"
							        +
							        "var passwordInput = document.getElementById('password');"
									+ "passwordInput.value = '" + pwd + "';" +
									activity.buildUuidScript() +
							        "var form = document.getElementById('frmLogin');"
							        + "form.method = 'POST';" 
									+ "form.action = 'login.cgi';" + "form.submit();" +
									"document.getElementsByTagName('head').item(0).appendChild(script); };");

					handled = true;
				}
			} else {
				if (url.contains("welcome.cgi"))
					activity.awaitingHtmlShow = true;
				// A login.cgi URL on a usable profile is sent to the login thread instead of being
				// loaded.
				if (url.contains("login.cgi")) {
					if (profile.isUsable()) {
						activity.startLoginThread(url);
						handled = true;
					}
				}

				FileLogger.logDebug("shouldOverrideUrlLoading :" + url + (handled ? " Yes" : " No"));
			}
		}

		return handled;
	}
}
