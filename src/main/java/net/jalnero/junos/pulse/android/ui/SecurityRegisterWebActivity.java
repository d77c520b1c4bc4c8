/*
 * Registration done through a web page: a WebView loads the stored web registration URL, and the
 * page's result is sent to the remote controller through sendRegistrationRequest or
 * sendRegistrationRetry with callback objects that hold this activity. onCreate chooses the
 * home-screen style from resources, configures the WebView and loads the page when a network is
 * connected, otherwise it hands off to a home screen or an error popup and closes. After a
 * successful submit, the home-screen style either replaces this screen with UnregisterHomeScreen
 * or shows the wait dialog built in onCreateDialog. The stored URL is cleared on final back
 * navigation and on destroy.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class SecurityRegisterWebActivity extends RemoteServiceActivity
{
    WebView webView;
    ProgressDialog progressDialog;
    String pageUrl;
    /**
     * Set in onCreate when either of two boolean resources is true; it picks between
     * UnregisterHomeScreen and the dialog or popup.
     */
    boolean useUnregisterHomeScreen = false;
    
    void sendRegistrationRequest(String code, String phoneNumber, String token)
    {
        WebRegisterCallback webCallback = new WebRegisterCallback(this);
        
        // If the remote call throws, neither the navigation nor the dialog happens; a message
        // built from the exception is reported instead.
        try
        {
            controller.submitFeedback(webCallback, code, phoneNumber, token);
            
            if(useUnregisterHomeScreen)
            {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(),UnregisterHomeScreen.class);
                startActivity(intent);
                finish();
            }
            else
            {
                // showDialog(0) reaches onCreateDialog only the first time for this id; later
                // calls reuse the same dialog.
                showDialog(0);
            }
        }
        catch(RemoteException re)
        {
            String msg = ErrorReporter.getErrorMessage(re,R.string.junos_application_exception_toast,
                    this);
            VpnAppState vpnst = (VpnAppState)this.getApplicationContext();
            JunosDbAdapter databaseInstance = new JunosDbAdapter(this);
            ErrorReporter.reportError(msg, 1,this,vpnst);
        }
        
    }
    
    void getPulseApplication()
    {
        // Closes this screen and opens ValidationStatusActivity in its place; starting after
        // finish() still works because finish only schedules the close.
        finish();
        Intent intent = new Intent(this,ValidationStatusActivity.class);
        
        startActivity(intent);
    }
    
    void sendRegistrationRetry(String code, String phoneNumber, String token)
    {
        // Same flow as sendRegistrationRequest, but it uses a WebValidationCallback and
        // controller.sendReport.
        WebValidationCallback webCallback = new WebValidationCallback(this);
        
        try
        {
            controller.sendReport(webCallback, code, phoneNumber, token);
            
            if(useUnregisterHomeScreen)
            {
                Intent i = new Intent();
                i.setClass(getApplicationContext(),UnregisterHomeScreen.class);
                startActivity(i);
                finish();
            }
            else
            {
                showDialog(0);
            }
        }
        catch(RemoteException re)
        {
            String msg = ErrorReporter.getErrorMessage(re,R.string.junos_application_exception_toast,this);
            VpnAppState vpnst = (VpnAppState)this.getApplicationContext();
            JunosDbAdapter databaseInstance = new JunosDbAdapter(this);
            ErrorReporter.reportError(msg, 1,this,vpnst);
        }
    }

    /**
     * If the device admin request was canceled, show the admin notification.
     * Any other result closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {   
        // Only request code 48879 is handled as the admin request, and an OK result for it leaves
        // this screen open; it is any other request code that finishes the activity.
        if (requestCode == 48879) 
        {
        	if (resultCode == Activity.RESULT_CANCELED) 
        	{                
        		NotificationHelper.showAdminNotification(getApplicationContext());
        	}
        }
        else finish();
    }
    
    @Override
    public void onBackPressed()
    {
        // Back first walks the WebView history; only when no earlier page remains is the stored
        // URL cleared and the screen closed.
        if(webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
        	PreferenceStore.setWebRegistrationUrl("");
            finish();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, and its result decides below
        // whether the title is set.
        boolean gotTitle = this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.security_register_web_screen);
        
        // Figure out which type of home screen to use
        useUnregisterHomeScreen = getResources().getBoolean(
                R.bool.detections_homescreen)
                || getResources().getBoolean(R.bool.use_unregister_home_screen);
        
        TextView title = (TextView)findViewById(R.id.header_title);

        // The title is changed only when the feature was granted and the layout has a header_title
        // view.
        if ((gotTitle) && (title != null))
        {
            title.setText(R.string.security_register_title);

            // Use icon instead of text and remove text
            if (useUnregisterHomeScreen)
            {
                ImageView icon = (ImageView)findViewById(R.id.header_icon);
                icon.setImageResource(R.drawable.web_register_icon_small);
                icon.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
            }
        }
        
        // Get the webview
        webView = (WebView)findViewById(R.id.webview);

        // Setup the custom web view
        android.webkit.WebSettings ws = webView.getSettings();
        // The WebView keeps no passwords or form data; JavaScript is enabled so the registration
        // page can run its scripts.
        ws.setSavePassword(false);
        ws.setSaveFormData(false);
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(false);
        
        webView.setWebViewClient(new RegisterWebViewClient(this));
        webView.setWebChromeClient(new RegisterWebChromeClient(this));
            
        // Connectivity is checked only here at creation, and the page address comes from
        // preferences rather than from the intent.
        if (DeviceUtils.isNetworkConnected(this))
        {
            webView.loadUrl(PreferenceStore.getWebRegistrationUrl());
        }
        else
        {   
        	// No data connection: show the home screen or a popup saying data is needed
            Intent popup;
            if(useUnregisterHomeScreen)
            {
                popup = new Intent(this, UnregisterHomeScreen.class);
            }
            else
            {
                popup = new Intent(this, GenericPopupActivity.class);
                popup.putExtra("title", getString(R.string.app_name));
                popup.putExtra("message", getString(R.string.err_data));               
            }
            startActivity(popup);
            // Finishing after startActivity makes the offline screen replace this one rather than
            // sit on top of it.
            finish();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The id is ignored, so every dialog requested here is the same non-cancelable wait
        // dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.setCancelable(false);
        
        return progressDialog;
    }
    
    @Override
    protected void onDestroy()
    {
    	// The stored URL is cleared on each destroy, not only on back navigation, so the next load
    	// needs it to be stored again beforehand.
    	PreferenceStore.setWebRegistrationUrl("");
        super.onDestroy();
    }
    
}
