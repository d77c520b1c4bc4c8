/*
 * Manual security registration screen that collects a license code, phone number, email and a
 * password with its confirmation. onCreate sets the static stored-credentials flag from the
 * phone-validated preference and reads the connect-requested extra, then calls initViews, which
 * relies on both values to prefill fields and adjust the prompt. The register, cancel and
 * show-password controls get listener objects that hold this activity, and the wait dialog comes
 * from onCreateDialog. Every onResume re-checks preferences and closes the screen once manual
 * registration no longer applies, and pressing back records an abort flag before closing.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class SecurityRegisterActivity extends RemoteServiceActivity
{
    EditText licenseCodeField;
    EditText phoneNumberField;
    EditText userEmailField;
    EditText passwordField;
    EditText confirmPasswordField;
    CheckBox showPasswordCheckBox;
    ProgressDialog progressDialog;
    JunosDbAdapter sessionManager;
    /**
     * Built when the activity object is constructed, so it already holds this activity before
     * onCreate runs.
     */
    Handler handler = new RegisterHandler(this);
    
    private Button registerButton;
    private Button cancelButton;
    
    /**
     * Filled from the launching intent in onCreate before initViews reads it to extend the prompt
     * text.
     */
    boolean connectRequested = false;
    public static String appVersionLabel;
    
    /**
     * Stays empty unless the device reports a phone type, in which case initViews fills it from
     * the line-1 number.
     */
    String phoneNumber = new String();
    
    static final int MAX_ATTEMPTS = 6;
    static final int RETRY_LIMIT = 7;

    static boolean sessionActive = false;
    /**
     * Static, so one value is shared by all instances; onCreate overwrites it before initViews
     * uses it to prefill the form.
     */
    public static boolean hasStoredCredentials = false;

    private void initViews()
    {
        // PreferenceStore is initialized with the application context before any of its getters
        // below are called.
        PreferenceStore.initialize(getApplicationContext());

        TextView headerTitle = (TextView)findViewById(R.id.header_title);
        if (headerTitle != null)
        {
            headerTitle.setText(R.string.security_register_title);
        }

        if (connectRequested)
        {
            TextView userPrompt = (TextView)findViewById(R.id.user_prompt);
            userPrompt.setText(getString(R.string.security_policy) + " "
                    + getString(R.string.security_register));
        }

        licenseCodeField = (EditText)findViewById(R.id.license_code);
        phoneNumberField = (EditText)findViewById(R.id.phone_number);
        userEmailField = (EditText)findViewById(R.id.user_email);
        passwordField = (EditText)findViewById(R.id.user_password);
        confirmPasswordField = (EditText)findViewById(R.id.confirm_password);

        // create listener for show password checkbox
        showPasswordCheckBox = (CheckBox)findViewById(R.id.show_password);
        // The listener receives both transformations so it can switch the password fields between
        // plain and masked text.
        PlainTextTransformation plainText = new PlainTextTransformation(this);
        PasswordTransformationMethod passwordText = PasswordTransformationMethod.getInstance();
        showPasswordCheckBox.setOnClickListener(new PasswordVisibilityToggle(this,plainText,passwordText));

        registerButton = (Button)findViewById(R.id.register);
        cancelButton = (Button)findViewById(R.id.cancel);

        // Hide the phone number if this is not a phone device.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without telephony, such as a Wi-Fi-only tablet; then the
        // phone field and its header and footer labels are hidden.
        boolean isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        if (!isPhone)
        {
            phoneNumberField.setVisibility(View.GONE);
            TextView phItem = (TextView)findViewById(R.id.phone_number_header);
            phItem.setVisibility(View.GONE);
            TextView phItem2 = (TextView)findViewById(R.id.phone_number_footer);
            phItem2.setVisibility(View.GONE);
        }
        else
        {
            // Try to get default MSISDN if phone number field is exposed
            phoneNumber = DeviceUtils.getMsisdnFromLine1(this);
            phoneNumberField.setText(phoneNumber);
        }

        // Load saved credentials
        if (hasStoredCredentials)
        {
            // Both password fields get the same stored original password, so a prefilled form
            // already has a matching confirmation.
            licenseCodeField.setText(PreferenceStore.getStoredCode());
            userEmailField.setText(PreferenceStore.getStoredUser());
            passwordField.setText(PreferenceStore.getStoredOrigPassword());
            confirmPasswordField.setText(PreferenceStore.getStoredOrigPassword());
        }

        registerButton.setOnClickListener(new RegisterClickListener(this));

        cancelButton.setOnClickListener(new AbortRegistrationClickListener(this));
    }

    // Display a Toast to confirm the app is registered and finish
    void finishWithSuccess()
    {
        Toast.makeText(this,getString(R.string.security_registered),Toast.LENGTH_LONG).show();
        finish();
    }

    void openValidationStatus()
    {
        Intent intent = new Intent(this,ValidationStatusActivity.class);

        startActivity(intent);
    }

    VpnAppState getPulseApplication()
    {
        return (VpnAppState)getApplicationContext();
    }

    @Override
    public void onBackPressed()
    {
        // set flag saying we aborted manual registration
        PreferenceStore.putStringPref("abortManualRegistration","1");

        // finish the activity
        finish();

        // if we're going back to homescreen, then send the task to the back
        if (getResources().getBoolean(R.bool.detections_homescreen))
        {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_register_screen);

        sessionManager = new JunosDbAdapter(this);

        // Must run before initViews, which decides from this flag whether to load saved
        // credentials.
        hasStoredCredentials = PreferenceStore.isPhoneValidated();

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // A missing key falls back to false, and with no extras at all the field keeps its
            // initial false.
            connectRequested = extras.getBoolean("is_connect_requested",false);
        }
        initViews();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The id is ignored: each request builds the same non-cancelable wait dialog and keeps it
        // in progressDialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Close this screen when manual registration no longer applies
        if (PreferenceStore.isApplicationEnabled()
            || PreferenceStore.hasAutoRegistrationUrl()
            || PreferenceStore.getEnablePhoneValidation() != 4
            && PreferenceStore.getEnablePhoneValidation() != 5)
        {
            finish();
        }
    }
}
