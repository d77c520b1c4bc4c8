/*
 * Popup that asks for a password for the email account passed in the "email" extra. onCreate reads
 * the extra, tags the OK and Cancel buttons with BUTTON_OK and BUTTON_CANCEL, and routes both to
 * one EasPopupClickListener, which can tell them apart by tag. The detail text combines the app
 * name and the email address, and the password EditText is kept in passwordField.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class EASPopupActivity extends PopupBaseActivity {
	
	private static final int BUTTON_OK     = 0;
	private static final int BUTTON_CANCEL = 1;
	EditText passwordField;
	private String email;
	
	/**
	 * One listener instance, built with this activity, serves both buttons.
	 */
	private View.OnClickListener buttonClickListener =
			new EasPopupClickListener(this);
	
	/**
	 * Does the same button and text setup as onCreate; it reads email, so that field must be set
	 * first.
	 */
	private void setupViews() {
		Button buttonOk = (Button)findViewById(R.id.eas_popup_ok_button);
		buttonOk.setTag(BUTTON_OK);
		buttonOk.setOnClickListener(buttonClickListener);
		
		Button buttonCancel =
				(Button)findViewById(R.id.eas_popup_cancel_button);
		buttonCancel.setTag(BUTTON_CANCEL);
		buttonCancel.setOnClickListener(buttonClickListener);
		
		TextView detailTv = (TextView)findViewById(R.id.eas_popup_detail);
		detailTv.setText(getString(R.string.eas_popup_detail,
				getString(R.string.app_name), email));
		
		passwordField =
				(EditText)findViewById(R.id.eas_password);
	}
	
	

	@Override
	protected final int getLayoutResId() {
		return R.layout.eas_popup_dialog;
	}
	
	@Override
	protected final int getFeatureIconResId() {
		return R.drawable.email_icon;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getExtras() is null when the intent carries no extras, so the launcher must put "email".
		Bundle extras =
				getIntent().getExtras();
		email = extras.getString("email");

		Button buttonOk = (Button)findViewById(R.id.eas_popup_ok_button);
		buttonOk.setTag(BUTTON_OK);
		buttonOk.setOnClickListener(buttonClickListener);
		
		Button buttonCancel =
				(Button)findViewById(R.id.eas_popup_cancel_button);
		buttonCancel.setTag(BUTTON_CANCEL);
		buttonCancel.setOnClickListener(buttonClickListener);
		
		TextView detailTv = (TextView)findViewById(R.id.eas_popup_detail);
		// The string resource takes two arguments: the app name first, then the email address.
		detailTv.setText(getString(R.string.eas_popup_detail,
				getString(R.string.app_name), email));
		
		passwordField =
				(EditText)findViewById(R.id.eas_password);
	}

}
