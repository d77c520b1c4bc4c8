/*
 * Lets the user pick a client certificate alias: onCreate reads the url and alias extras, shows
 * the alias in a text field, and wires the select and cancel buttons to their listener classes.
 * The alias() callback stores the picked alias in chosenAlias and hands the UI work to
 * CertificateAliasRunnable on the main thread.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.security.KeyChainAliasCallback;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class SelectCertificateActivity extends Activity implements
		KeyChainAliasCallback {

	Context context;
	String chosenAlias;
	String certificateUrl;
	Button confirmButton;
	private Button cancelAliasButton;
	private Button selectAliasButton;

	EditText aliasNameField;

	/**
	 * Repeats the lookups done in onCreate and shows chosenAlias; setContentView must have run
	 * first, or findViewById returns null.
	 */
	private void bindViews() {

		TextView navTitle = (TextView) findViewById(R.id.header_title);
		navTitle.setText(getString(R.string.chooseCertificate));

		aliasNameField = (EditText) findViewById(R.id.alias_name);
		aliasNameField.setText(chosenAlias);

		selectAliasButton = (Button) findViewById(R.id.select_alias);
		selectAliasButton
				.setOnClickListener(new ChooseAliasClickListener(this));

		// Bind cancel button
		cancelAliasButton = (Button) findViewById(R.id.cancel_alias);
		cancelAliasButton
				.setOnClickListener(new CancelCertificateClickListener(this));

	}

	@Override
	public void alias(String selectedAlias) {
		chosenAlias = selectedAlias;
		runOnUiThread(new CertificateAliasRunnable(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_certificate_layout);
		// Either extra may be absent and come back null; setText(null) then shows an empty field.
		certificateUrl = getIntent().getStringExtra("url");
		chosenAlias = getIntent().getStringExtra("alias");
		TextView navTitle = (TextView) findViewById(R.id.header_title);
		navTitle.setText(getString(R.string.chooseCertificate));

		aliasNameField = (EditText) findViewById(R.id.alias_name);
		aliasNameField.setText(chosenAlias);

		selectAliasButton = (Button) findViewById(R.id.select_alias);
		selectAliasButton
				.setOnClickListener(new ChooseAliasClickListener(this));

		// Bind cancel button
		cancelAliasButton = (Button) findViewById(R.id.cancel_alias);
		cancelAliasButton
				.setOnClickListener(new CancelCertificateClickListener(this));

	}
}
