/*
 * Shows the progress or outcome of phone validation and registration, driven by an integer state
 * read from PreferenceStore. Each onResume re-reads that state and reconfigures the status text,
 * progress bar and a single button. States 0 to 3 are shown, and any other value closes the
 * screen. The back key only leaves the screen in the two failure states (1 and 3): it writes state
 * 4 and opens LaunchActivity.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class ValidationStatusActivity extends Activity{

	/**
	 * Tag value placed on the status button each time the state is applied, before the shared
	 * click listener is attached.
	 */
	private static final int VALIDATION_REQUEST = 1;
	private View.OnClickListener clickListener = new ValidationButtonListener(this);

	private void setHeaderTitle()
	{
		TextView txtTitle = (TextView)findViewById(R.id.header_title);
		if(txtTitle != null)
		{
			txtTitle.setText(R.string.validate_phone);
		}
	}

	private void updateValidationState()
	{
		Button buttonStatus = (Button)findViewById(R.id.dynamic);
		TextView textView = (TextView)findViewById(R.id.state_text);
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.validate_progress);

		// State 0 means validation is running (spinner, Cancel), 1 means it failed (Back), 2 means
		// registering (spinner, no button), and 3 means registration failed, with the stored error
		// code on a second line.
		if(PreferenceStore.getEnablePhoneValidation() == 0)
		{
			progressBar.setVisibility(View.VISIBLE);
			buttonStatus.setVisibility(View.VISIBLE);
			textView.setText(getString(R.string.start_validation_success));
			buttonStatus.setText(R.string.cancel);
		}
		else if(PreferenceStore.getEnablePhoneValidation() == 1)
		{
			progressBar.setVisibility(View.GONE);
			buttonStatus.setVisibility(View.VISIBLE);
			textView.setText(getString(R.string.start_validation_failure));
			buttonStatus.setText(R.string.back);
		}
		else if(PreferenceStore.getEnablePhoneValidation() == 2)
		{
			progressBar.setVisibility(View.VISIBLE);
			textView.setText(getString(R.string.register_phone));
			buttonStatus.setVisibility(View.GONE);
		}
		else if(PreferenceStore.getEnablePhoneValidation() == 3)
		{
			progressBar.setVisibility(View.GONE);
			buttonStatus.setVisibility(View.VISIBLE);
			textView.setText(getString(R.string.register_failed) + "\n" + PreferenceStore.getErrorCode());
			buttonStatus.setText(R.string.back);
		}
		else
		{
			// Any value outside 0 to 3 ends the screen, including 4, which the back handler
			// writes.
			finish();
		}
		// Reached on every branch, including the finish branch, so the button is always tagged and
		// wired even while it is hidden.
		buttonStatus.setTag(VALIDATION_REQUEST);
		buttonStatus.setOnClickListener(clickListener);
	}

	final void returnToLaunch() {
		Intent intent = new Intent(ValidationStatusActivity.this, LaunchActivity.class);
		// NEW_TASK is set because the launch screen is started as a fresh entry point, and this
		// activity finishes right after.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	final void clearSessionData() {
		DeviceUtils.resetAppState(0, this);
		PreferenceStore.markValidateToken();
		PreferenceStore.setStoredMsisd("");
		// The SAML registration and registration id are only wiped when getRegType reports true;
		// the other stored credentials are cleared in every case.
		if(PreferenceStore.getRegType())
		{
			PreferenceStore.setSamlRegistration("");
			PreferenceStore.setRegId("");
		}
		PreferenceStore.setStoredCode("");
		PreferenceStore.setStoredUser("");
		PreferenceStore.setStoredOrigPassword("");
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is never called, so in states 0, 2 and any other value the back key
		// does nothing.
		if(PreferenceStore.getEnablePhoneValidation() == 1)
		{
			clearSessionData();
			// State 1 also discards the stored user, code, password and MSISDN before leaving;
			// state 3 keeps them.
			PreferenceStore.setEnablePhoneValidation(4);
			returnToLaunch();
		}
		else if(PreferenceStore.getEnablePhoneValidation() == 3)
		{
			PreferenceStore.setEnablePhoneValidation(4);
			returnToLaunch();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.validation_status);
		setHeaderTitle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here rather than in onCreate picks up state changes made while the activity
		// was in the background.
		updateValidationState();
	}

}
