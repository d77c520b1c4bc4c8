/*
 * Shows the one-time code of the selected soft token and counts its validity down once a second.
 * onCreate gets the shared TokenManager and wires the views. It then either posts the spinner
 * setup after one second or opens RSAImportTokenActivity when no token is stored. showCurrentToken
 * stops any running timer, shows the token and starts a Timer that fires every
 * REFRESH_INTERVAL_MS, while updateOtp fetches a new code only once remainingSeconds has run down
 * to zero. onPause stops the timer and onResume restarts it, and a successful import ends this
 * screen with the token's nickname or serial number as its result.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;

import com.pridarix.engine.OtpResult;
import com.b.c.exception.CodecException;
import com.pridarix.store.ProfileRecord;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class RSASecurIDActivity extends Activity {
    /**
     * Request code given to startActivityForResult for the import screen and matched again in
     * onActivityResult.
     */
    static final int REQUEST_IMPORT_TOKEN = 1;
    /**
     * Extra key read from the import screen's result and reused as the key of this activity's own
     * result.
     */
    static final String IMPORTED_TOKEN_SERIAL_KEY = "ImportedTokenSerialNumber";

    TokenManager tokenManager;

    private static final long REFRESH_INTERVAL_MS = 1000; // milliseconds (=1 sec.)

    private Timer refreshTimer;
    /**
     * Zero or less makes the next updateOtp fetch a new code; stopRefresh resets it to zero.
     */
    private int remainingSeconds = 0; // otp validity period in seconds

    private ProfileRecord currentToken;
    private TextView otpView;
    private TextView nicknameView;
    private TextView secondsRemainingView;
    Spinner tokenSpinner;
    
    Context context;
    
    Handler handler;
    
    /**
     * Passed with the token's origin to getTokenCode; it stays null until assigned, and null is
     * passed as is.
     */
    String pin;
    boolean pinValidated = false;
    boolean pinDialogShown  = false;

	// true only if both the phone id and the wifi mac address are available
	private boolean hasDeviceIdentifiers() {
	    boolean hasDeviceIds = false;
		TelephonyManager telManager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
		String imei = telManager.getDeviceId();
		if ( imei != null ) {
			hasDeviceIds = true;
		}
		WifiManager wifiManager = (WifiManager) (context.getSystemService(Context.WIFI_SERVICE));
		WifiInfo wifiMacInfo = wifiManager.getConnectionInfo();
		String wifiMac = wifiMacInfo.getMacAddress();
		if ( wifiMac == null ) {
			hasDeviceIds = false;
		}
		return hasDeviceIds;
	}

      void loadTokenList() {
        ArrayList<String> tokenListName = tokenManager.getTokenSNList();

        // the spinner keeps the nicknames and the import entry that TokenSpinnerRunnable gave it
        tokenSpinner.postInvalidate();

        // An existing selection is kept so a reload does not jump back to the first token; an
        // empty list clears it so showCurrentToken shows the no-token state.
        if (tokenListName.size() > 0) {
          // if token list is not previously set, select the first token
          if (currentToken == null) {
            currentToken = tokenManager.getTokenMetadata(tokenListName.get(0));
            tokenSpinner.setSelection(0);
          }
        } else {
          currentToken = null;
        }

        // show the appropriate currently selected token
        showCurrentToken();
    }

    final void showCurrentToken() {
        // Cancelling first keeps at most one timer alive, and its reset of remainingSeconds makes
        // updateOtp below fetch a fresh code instead of counting down the previous token's code.
        stopRefresh();

        if (currentToken != null) {
            nicknameView.setText(currentToken.getName());
            tokenSpinner.setEnabled(true);
            updateOtp();
            refreshTimer = new Timer();
            // A delay of 0 makes the first run immediate, then one run every 1000 ms.
            refreshTimer.scheduleAtFixedRate(new PostingTimerTask(this), 0, REFRESH_INTERVAL_MS);
        } else {
          //resources for user with no token installed
        	otpView.setText(R.string.defaultCode);
        	secondsRemainingView.setText("");
        	nicknameView.setText(R.string.noTokenInstalled);
        	tokenSpinner.setEnabled(false);
        }
    }

    final void updateOtp() {
    	//update OTP
	    	if (currentToken != null) {
	    		OtpResult otpResult = null;
	    		boolean hasErrorGettingOtp = false;

	    		// if the reamining seconds is less than or equal to zero
	    		if (remainingSeconds <= 0) {
	    			if ((otpResult = tokenManager.getTokenCode(currentToken.getOrigin(), pin)) != null) {//get OTP
	    				otpView.setText(otpResult.getValue());
	    				remainingSeconds = otpResult.getRemainingSeconds();
	    			} else {
	    				// stopRefresh ends the timer and zeroes the countdown, so the default code
	    				// stays shown until showCurrentToken or onResume starts a new timer.
	    				hasErrorGettingOtp = true;
	    				stopRefresh();
	    			}
	    		} else {
	    			remainingSeconds--;
	    		}

	    		if (!hasErrorGettingOtp) {
	    			String secondsRemaining = String.format(getString(R.string.secsRemaining), remainingSeconds);
	    			secondsRemainingView.setText(secondsRemaining);
	    		} else {
	    			otpView.setText(R.string.defaultCode);
	    			secondsRemainingView.setText("");
	    		}
	    	}
    }

    Runnable refreshRunnable = new RSASecurIDRefreshRunnable(this);

    private void scheduleRefresh()
    {
    	refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new PostingTimerTask(this), 0, REFRESH_INTERVAL_MS);
    }

    private void stopRefresh() {
        if (refreshTimer != null) {
          refreshTimer.cancel();
          refreshTimer.purge();
          // After the timer is cancelled, any refreshRunnable still queued on the handler is
          // removed so a pending update does not run after stopping.
          if(handler != null)
          {
           handler.removeCallbacks(refreshRunnable);
          }
      	} 
        refreshTimer = null;
        remainingSeconds = 0;
    }

  void showPinDialog()
  {
	  pinDialogShown = true;
	  AlertDialog.Builder builder = new AlertDialog.Builder(RSASecurIDActivity.this);
      
      LayoutInflater li = LayoutInflater.from(context);
      View view = li.inflate(R.layout.pin_dialog, null);
      AlertDialog alert = builder.create();
      EditText pinText = (EditText)view.findViewById(R.id.pinText);
      pinText.setOnKeyListener(new PinLengthKeyListener(this, pinText, alert)); 
      alert.setTitle(R.string.enterPinDialogTitle);
      alert.setView(view);
      alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new PinEntryDialogClickListener(this, pinText));
	  // Not cancelable, so the back key cannot close it; only the OK button handler and the key
	  // listener on the PIN field work with the dialog.
	  alert.setCancelable(false);
      alert.show();
  }

      @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          // Check which request we're responding to
      	if (requestCode == REQUEST_IMPORT_TOKEN) {

              // make sure data was returned
              if (data != null) {
	              // Only results for REQUEST_IMPORT_TOKEN that carry data are handled; a missing
	              // serial leaves this screen open.
	              Bundle extras = data.getExtras();
	            String tokenImportSN  = extras.getString(IMPORTED_TOKEN_SERIAL_KEY);
             if (tokenImportSN != null) {
              	 currentToken = tokenManager.getTokenMetadata(tokenImportSN);
              	 String nickname = currentToken.getName();
                 Intent returnIntent = new Intent();
                 // Example: a token whose name is empty is returned by its serial number instead.
                 if(!TextUtils.isEmpty(nickname)) {
                 returnIntent.putExtra(IMPORTED_TOKEN_SERIAL_KEY, nickname);
                 }else {
                   returnIntent.putExtra(IMPORTED_TOKEN_SERIAL_KEY, tokenImportSN);
                 }
                 
                 // set the result code and assoc. data
                 ((RSASecurIDActivity) context).setResult(Activity.RESULT_OK,
             			  										  	   returnIntent);
                 // return to main activity
                 ((RSASecurIDActivity) context).finish();
             }
              }
          }
      }	

      @Override
      public void onCreate(Bundle savedInstanceState) {

          super.onCreate(savedInstanceState);
          setContentView(R.layout.rsa_main);
          try {
          context = this;
	      // query the device identifiers (the results are not used here)
	      String phoneId = ((TelephonyManager)
	              context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	      String macId = ((WifiManager)
	              context.getSystemService(Context.WIFI_SERVICE))
	          .getConnectionInfo().getMacAddress();

          tokenManager = TokenManager.getInstance(this);

          handler  = new Handler();
          

          // grab ref. to widgets we need to set text in.
          nicknameView = (TextView) findViewById(R.id.nicknameLabel);
          tokenSpinner = (Spinner) findViewById(R.id.tokenList);
          tokenSpinner.setOnItemSelectedListener(new TokenSelectionListener(this));
          // Otp label.
          otpView = (TextView) findViewById(R.id.otpText);
          secondsRemainingView = (TextView) findViewById(R.id.secsRemainingLabel);
          
          ArrayList<String> tokenListName = tokenManager.getTokenSNList();
          
          // With tokens stored, TokenSpinnerRunnable runs after a 1000 ms delay; with none, the
          // import screen opens and its result comes back through onActivityResult.
          if(!tokenListName.isEmpty()) {
        	  handler.postDelayed(new TokenSpinnerRunnable(this),1000);
          }
          else {
        	  Intent intent = new Intent(context, RSAImportTokenActivity.class);
        	  startActivityForResult(intent, REQUEST_IMPORT_TOKEN);
          }
          }catch (CodecException ex) {
        	  // Without a TokenManager the token list and code lookups cannot run, so the activity
        	  // closes.
        	  ex.printStackTrace();
      		finish();
          }
 
      }

      @Override
      public void onPause() {
          super.onPause();
          stopRefresh();
      }

      @Override
      public void onResume() {
          super.onResume();
          // The null check avoids starting a second timer if one is already running.
          if (currentToken != null && refreshTimer == null) {
              scheduleRefresh();
          }
      }
}
