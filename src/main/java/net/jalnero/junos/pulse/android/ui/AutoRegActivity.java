/*
 * Routes registration requests to the right screen. onCreate first loads preferences, and a device
 * that is already registered goes straight to LaunchActivity. Otherwise it branches on the intent
 * action. AUTO_REGISTER starts auto-registration, asking for confirmation when the URL differs
 * from the stored one. AUTO_REGISTER_RETRY_NOW retries with the stored URL. MANUAL_REGISTER asks
 * before turning auto-registration off, or else opens a registration screen. Each path that starts
 * another activity finishes this one. The dialog listeners receive this activity, plus the URL and
 * token where they need them.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.Logger;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class AutoRegActivity extends Activity {    
    
    private static final String TAG = "AutoRegActivity";
    
    /*
     * onCreate
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// This must run before isRegistered and the other PreferenceStore reads below.
    	PreferenceStore.initialize(getApplicationContext()); // set context for preferences

    	if (PreferenceStore.isRegistered()) {
    		Logger.log("Already registered, so ignoring new registration settings.");
    		launchMainActivity();
    		return;
    	}
    	
    	Intent intent = getIntent();
    	String action = intent.getAction();   	
    	// An action matching none of the three branches leaves onCreate without starting or
    	// finishing anything.
    	if (action.equals("net.jalnero.junos.pulse.intent.action.AUTO_REGISTER"))
    	{
    		 String url = intent.getStringExtra("url");
             String token = intent.getStringExtra("token");
             // A missing or empty URL is passed on as null, which startAutoRegister treats as a
             // reset to the default lookup.
             if (url == null || url.length() == 0) {
            	Logger.log("Resetting autoreg URL to default"); 
 				startAutoRegister(null, token);
             } else {
            	String existing_url = PreferenceStore.getAutoRegistrationUrl();
            	// A null stored URL counts as a change, so the first URL ever received is always
            	// confirmed. "Yes" goes to AutoRegDialogClickListener with the URL and token, and
            	// "No" goes to AutoRegCloseListener.
            	if (existing_url == null || !existing_url.equals(url) ) {
					AlertDialog myalertDialog1 = new AlertDialog.Builder(this).create();
					myalertDialog1.setMessage(getString(R.string.autoregister_url_change_warning, getString(R.string.app_name)));
					myalertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString (R.string.yes), new AutoRegDialogClickListener(this, url, token));
					myalertDialog1.setButton(DialogInterface.BUTTON_NEGATIVE, getString (R.string.no), new AutoRegCloseListener(this));
					myalertDialog1.show(); 
            	} else{
            		Logger.log("Same autoreg URL. Just retry");
                    startAutoRegister(existing_url, token);
            	}        	
             }
    	} else if (action.equals("net.jalnero.junos.pulse.intent.action.AUTO_REGISTER_RETRY_NOW")) { 
            String existing_url = PreferenceStore.getAutoRegistrationUrl();   
            String token = intent.getStringExtra("token");
            // With no stored URL and the app check off there is nothing to retry.
            // retryAutoRegister repeats this same test.
            if (existing_url == null  && !PreferenceStore.isAutoRegisterAppCheck()) {
            	launchMainActivity();
            } else{
            	retryAutoRegister(existing_url, token);
            }             
        } else if (action.equals("net.jalnero.junos.pulse.intent.action.MANUAL_REGISTER")) {
            String url = intent.getStringExtra("url");
            String existing_url = PreferenceStore.getWebRegistrationUrl();
            // The dialog appears when the app check is on, or when a non-empty URL differs from
            // the stored web registration URL (a null stored URL counts as different). For
            // example, with the app check off and stored "a", incoming "a" goes to
            // openRegistrationScreen.
            if (PreferenceStore.isAutoRegisterAppCheck() || (url != null && url.length() != 0 && !(existing_url != null && existing_url.equals(url)))) {
				AlertDialog myalertDialog1 = new AlertDialog.Builder(this).create();
				myalertDialog1.setMessage(getString(R.string.autoregister_disable_autoreg_warning, getString(R.string.app_name)));
				myalertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString (R.string.yes), new AutoRegOffClickListener(this, url));
				myalertDialog1.setButton(DialogInterface.BUTTON_NEGATIVE, getString (R.string.no), new AutoRegDismissListener(this));
				myalertDialog1.show();       				
            } else {
				Logger.log("Autoreg isn't enabled and no URL change, so nothing to do to switch to manual registration");
				openRegistrationScreen();
			}
        }
    }


    /*
     * Launch the main activity as a new task
     */
    private void launchMainActivity() {
		// This is an explicit launcher-style intent in a new task; finishing afterwards keeps this
		// routing activity off the back stack.
		Intent i = new Intent(this, LaunchActivity.class);
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
    }
    
    final void openRegistrationScreen() {
        // Registration is read again at call time rather than reused from onCreate, since this may
        // run after a dialog.
        if (PreferenceStore.isRegistered()) {
            startActivity(new Intent(this, LaunchActivity.class));
        } else {
            startActivity(new Intent(this, SecurityRegisterActivity.class));
        }
        finish();
    }
    
    /*
     * Retry auto-registration using LaunchActivity after (optionally) setting new lookup url
     */
    final void startAutoRegister(String url, String token) {
    	// A null URL only proceeds when the app check is on; otherwise it falls back to the main
    	// screen.
    	if (url == null && !PreferenceStore.isAutoRegisterAppCheck()) {
    		launchMainActivity();
    		return;
    	}
		Intent i = new Intent(this, LaunchActivity.class);
		i.putExtra("autoRegister", true);
		// The URL and token extras are added only when present, so LaunchActivity receives no
		// empty values for them.
		if (url != null) {
			i.putExtra("autoRegisterUrl", url);
		}
		if (!TextUtils.isEmpty(token)) {
			i.putExtra("token", token);
		}
		// CLEAR_TOP reuses an existing LaunchActivity in the task and removes activities above it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
    }
   
    /**
     * Retry auto-registration using LaunchActivity without setting new lookup url
     */
    private void retryAutoRegister(String url, String token)
    {
    	if (url == null && !PreferenceStore.isAutoRegisterAppCheck()) {
    		launchMainActivity();
    		return;
    	}

		Intent i = new Intent(this, LaunchActivity.class);
		// This matches startAutoRegister except that it sets "autoRegisterRetryNow" instead of
		// "autoRegister".
		i.putExtra("autoRegisterRetryNow", true);
		if (url != null) {
			i.putExtra("autoRegisterUrl", url);
		}
		if (!TextUtils.isEmpty(token)) {
			i.putExtra("token", token);
		}
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();    	
    }

    /*
     * Asks for confirmation before switching to a different autoreg URL
     */
    private void confirmUrlChange(String url, String token)
    {
        
    	// These are the same branches as onCreate's AUTO_REGISTER case, with the same URL-change
    	// test and dialog listeners.
    	if (url == null || url.length() == 0) {
			Logger.log("Resetting autoreg URL to default"); 
			startAutoRegister(null, token);
		} else {
			String existing_url = PreferenceStore.getAutoRegistrationUrl();
			if (!(existing_url != null && existing_url.equals(url))) {
				AlertDialog myalertDialog1 = new AlertDialog.Builder(this).create();
				myalertDialog1.setMessage(getString(R.string.autoregister_url_change_warning, getString(R.string.app_name)));
				myalertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString (R.string.yes), new AutoRegDialogClickListener(this, url, token));
				myalertDialog1.setButton(DialogInterface.BUTTON_NEGATIVE, getString (R.string.no), new AutoRegCloseListener(this));
				myalertDialog1.show();						
			}
			else{
				Logger.log("Same autoreg URL. Just retry");
				startAutoRegister(existing_url, token);
			}
		}
    }
    
    /*
     * Asks for confirmation before disabling auto-registration for manual registration
     */
    private void confirmDisableAutoReg(String url) {
    	String existing_url = PreferenceStore.getWebRegistrationUrl();            
        // This condition and dialog match onCreate's MANUAL_REGISTER case.
        if (PreferenceStore.isAutoRegisterAppCheck() || (url != null && url.length() != 0 && !(existing_url != null && existing_url.equals(url)))) {
			AlertDialog myalertDialog1 = new AlertDialog.Builder(this).create();
			myalertDialog1.setMessage(getString(R.string.autoregister_disable_autoreg_warning, getString(R.string.app_name)));
			myalertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString (R.string.yes), new AutoRegOffClickListener(this,url));
			myalertDialog1.setButton(DialogInterface.BUTTON_NEGATIVE, getString (R.string.no), new AutoRegDismissListener(this));
			myalertDialog1.show();       				
        } else {
			Logger.log("Autoreg isn't enabled and no URL change, so nothing to do to switch to manual registration");
			openRegistrationScreen();
		}
    }
}
