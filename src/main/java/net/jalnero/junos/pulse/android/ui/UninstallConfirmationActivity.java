/*
 * Shows an uninstall confirmation with a header and OK and Cancel buttons, each given a listener
 * that holds this activity. The layout is set once in onCreate. On every resume, PreferenceStore
 * is initialized with the application context and then the header and listeners are set again.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Activity that asks the user for uninstall confirmation
 */
public class UninstallConfirmationActivity extends Activity {

	/**
	 * Performs the same header and listener wiring that onResume does inline.
	 */
	private void bindButtons() {
		TextView headerText = (TextView) findViewById(R.id.header_title);
		headerText.setText(R.string.uninstall_header);

		Button accept = (Button) findViewById(R.id.ok);
		accept.setOnClickListener(new UninstallConfirmListener(
				(UninstallConfirmationActivity) UninstallConfirmationActivity.this));
		
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new UninstallCancelListener(
				(UninstallConfirmationActivity) UninstallConfirmationActivity.this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.uninstall_confirm);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, before the buttons are wired.
		PreferenceStore.initialize(getApplicationContext());
		
		TextView headerText = (TextView) findViewById(R.id.header_title);
		headerText.setText(R.string.uninstall_header);

		// New listener objects are created on each resume and replace the earlier ones.
		Button accept = (Button) findViewById(R.id.ok);
		accept.setOnClickListener(new UninstallConfirmListener(
				(UninstallConfirmationActivity) UninstallConfirmationActivity.this));
		
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new UninstallCancelListener(
				(UninstallConfirmationActivity) UninstallConfirmationActivity.this));
	}
	
}
