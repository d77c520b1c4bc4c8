package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SSLUtilities;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class WebActivityViewClient extends WebViewClient
{
	
	final WebActivity activity;
	/**
	 * Once set by suppressDialogs it stays true for this client's lifetime; nothing here clears
	 * it.
	 */
	private boolean dialogsSuppressed = false;

	private WebActivityViewClient(final WebActivity activity)
	{
		super();
		this.activity = activity;
	}

	WebActivityViewClient(final WebActivity activity, byte unused)
	{
		this(activity);
	}

	public final void suppressDialogs()
	{
		dialogsSuppressed = true;
	}

	public final void onPageFinished(WebView view, String url)
	{
		String hostUrl = activity.getJunosApp().getServerUrl();
		// With no server URL the welcome-page check is skipped and the rest of the method still
		// runs.
		if(hostUrl != null)
		{
			FileLogger.logDebug(hostUrl);
            FileLogger.logDebug(url);
			// Both parts must match: the server URL must appear in the loaded URL, and the page
			// must be welcome.cgi.
			if ((url.contains(hostUrl) && url.contains("welcome.cgi")))
			{		
				view.setVisibility(View.GONE);
				WebActivity.access$4300(activity);
				Toast.makeText(activity,activity.getString(R.string.lost_session), Toast.LENGTH_LONG).show();
				activity.finish();
			}
		}
		{
			// Only a page with no back history gets its back links rewritten, because the WebView
			// itself has nothing to go back to.
			if (!view.canGoBack())
			{	
				view.loadUrl("javascript:{var anchors = document.getElementsByTagName('a');"
					+ "for (var ii = 0; ii < anchors.length; ii++) {"
					+ "if (anchors[ii].href.indexOf('history.go(-1)') > -1 ||"
					+ "anchors[ii].href.indexOf('history.back()') > -1)"
					+ "{anchors[ii].href = 'junospulse://?nav=goback';}}};");	
			}
		}
		if(view.getVisibility() == View.GONE)
		{
			view.setVisibility(View.VISIBLE);		
		}
		// The address bar shows the URL that was actually loaded, after redirects.
		activity.addressBar.setText(url);
		super.onPageFinished(view, url);
		// These steps undo what onPageStarted disabled; the loading dialog is hidden even if it
		// was never shown.
		activity.goButton.setClickable(true);
		activity.addressBar.setEnabled(true);
		activity.loadingDialog.hide();
	}

	public final void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		// When the app is not synchronizing, loading always goes on.
		if (activity.getJunosApp().isSynchronizing())
		{
			try
			{
				// Example: retry count 0 and port 0 sum to 0, so loading goes on; a sum of 1 or
				// more ends the session and returns before the loading UI is set up.
				if (activity.controller == null || activity.controller.getRetryCount() + activity.controller.getPort() <= 0)
				{	
					//Neither connection nor tunnel is up, keep loading
				}
				else
				{	
					activity.stopAndReleaseSession();
					return;
				}
			}
			catch(RemoteException e)
			{
				// If the controller call fails, the error is logged and loading goes on as if the
				// check had passed.
				FileLogger.logDebugWithThrowable(e.getMessage(), e);
			}
		}
		FileLogger.logInfo2(url);
		// The Go button is disabled even when dialogs are suppressed; only the dialog and the
		// address bar lock depend on the flag.
		activity.goButton.setClickable(false);
		if(!dialogsSuppressed)
		{
			activity.loadingDialog.show();
			activity.addressBar.setEnabled(false);
		}
	}

	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		// Any load error closes the web screen after showing the description and reporting it with
		// level 1.
		Toast.makeText(activity, description, Toast.LENGTH_LONG).show();
		ErrorReporter.reportError(description, 1, activity, activity.getJunosApp());
		activity.finish();
	}

	public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
	{
		LayoutInflater inflater = LayoutInflater.from(activity);
		// The dialog is built even when dialogs are suppressed; the flag only decides whether it
		// is shown.
		AlertDialog dialog = (new android.app.AlertDialog.Builder(activity)).create();
		dialog.setTitle(R.string.app_name);
		View dialogView = (View)inflater.inflate(R.layout.autentication_dialog, null);
		EditText username = (EditText)dialogView.findViewById(R.id.username);
		EditText password = (EditText)dialogView.findViewById(R.id.password);
		Button submit = (Button)dialogView.findViewById(R.id.submit);
		// Submit passes the credentials to the handler, and canceling the dialog cancels the
		// handler; between them they answer the request.
		submit.setOnClickListener(new HttpAuthSubmitListener(this, handler, username, password, dialog));
		dialog.setView(dialogView);
		dialog.setOnCancelListener(new HttpAuthCancelListener(this, handler, dialog));
		if(!dialogsSuppressed)
		{
			dialog.show();
		}
	}

	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		String errorCertString = null;
		String sslCert = null;
		// The failing certificate is compared by its string form with the VPN session certificate,
		// falling back to the one saved in preferences, and with the session certificate's X509
		// form where it has one.
		errorCertString = error.getCertificate().toString();
		SslCertificate sslCertificate = SSLUtilities.getSessionSslCert();
		if(sslCertificate != null)
		{
			// A live session certificate takes precedence; the stored preference is used only when
			// there is none.
			sslCert = sslCertificate.toString();
		}
		else
		{
			sslCert = PreferenceStore.getVpnSessionSslCert();
		}
		// Without a reference certificate, WebViewClient's default handling applies, which cancels
		// the load.
		if(!TextUtils.isEmpty(sslCert))
		{
			// Both checks must pass to proceed: the string forms must be equal, and SSLUtilities
			// must accept the certificate.
			if(!errorCertString.equals(sslCert) || !SSLUtilities.matchesSessionCert(error.getCertificate()))
			{
				FileLogger.logError2("Disconnecting due to invalid certificate");
				activity.stopAndReleaseSession();
			}
			else
			{
				handler.proceed();
			}
		}
		else
		{
			FileLogger.logDebug("No certificate was stored for comparison. Using default handling ...");
			super.onReceivedSslError(view, handler, error);
		}
	}
	
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean stopWebLoad = false;
		
        // A true return means the WebView does not load the URL because it was handled here; false
        // lets it load normally.
        if (!TextUtils.isEmpty(url)) 
		{
            String path = Uri.parse(url).getPath();
            // These four home and bookmark pages on the server are not shown in the browser. They
            // act as a back action instead.
            if (!TextUtils.isEmpty(path)
            		&& (path.equals("/dana/home/index.cgi")
            		|| path.equals("/dana/home/index_mobile_webkit.cgi") 
            		|| path.equals("/dana/home/webbookmarks_mobile_webkit.cgi")
            		|| path.equals("/dana/home/filebookmarks_mobile_webkit.cgi")))
            {
            		activity.onBackPressed();
            		stopWebLoad = true ;
            }
            else
            {
           		String query = Uri.parse(url).getQuery();
           		
           		//If this is goback url, move back 
           		if((!TextUtils.isEmpty(query)) && (url.contains("junospulse://")) && (query.contains("nav=goback")))
           		{   FileLogger.logDebug("received junospulse://?nav=goback URL");
           			activity.onBackPressed();
           			stopWebLoad = true ;
           		}
           		else if (url.startsWith("mailto:") || url.startsWith("tel:"))
           		{
           			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
           			try
           			{
           				activity.startActivity(intent);
           			}
           			catch (ActivityNotFoundException e)
           			{
           				// With no app to handle the link, the error is logged and the link is
           				// still not loaded in the WebView.
           				FileLogger.logDebugWithThrowable(e.getMessage(), e);
           			}
           			stopWebLoad = true ;
           		}
            }
		}

        return stopWebLoad;
	}
	

}
