/*
 * Form for choosing a certificate file path and a key file path. Both fields are prefilled from
 * the "auth_cert_path" and "auth_key_path" extras. Pick buttons and the save button are wired to
 * listener classes given this activity. A picked path comes back through onActivityResult: request
 * code 0 fills the certificate field and 1 fills the key field. readExtras must run before
 * setupViews, which copies certPath and keyPath into the fields.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class CertificateActivity extends Activity {
	Context context;
	String certPath;
	String keyPath;
	EditText certPathField;
	EditText keyPathField;
	Button createButton;
	Button pickCertButton;
    Button pickKeyButton;

	private void setupViews() {
		TextView headerTitle = (TextView)findViewById(R.id.header_title);
		headerTitle.setText(getString(R.string.profile_uses_certificate));

		certPathField = (EditText) findViewById(R.id.certificate_path);
		keyPathField = (EditText) findViewById(R.id.key_path);
		createButton = (Button) findViewById(R.id.create_profile);
		pickCertButton = (Button) findViewById(R.id.pick_cert_path);
		pickKeyButton = (Button) findViewById(R.id.pick_key_path);

		// If the extras were missing these are null, and TextView shows null as empty text.
		certPathField.setText(certPath);
		keyPathField.setText(keyPath);
		createButton.setOnClickListener(new CertificateSaveClickListener(this));
		pickCertButton.setOnClickListener(new CertificateCertPickClickListener(this));
		pickKeyButton.setOnClickListener(new CertificateKeyPickClickListener(this));
	}
	/**
	 * Method to read the data passed in intent
	 */
	private void readExtras(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			certPath = extras.getString("auth_cert_path");
			keyPath = extras.getString("auth_key_path");
		}
	}
	
	/**
	 * Called when any subactivity finishes. 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			// A RESULT_OK reply is expected to carry a "file_name" extra. The path is trimmed
			// before use.
			String path = data.getStringExtra("file_name").trim();
			switch (requestCode) {
			case 0:
				EditText t = (EditText) findViewById(R.id.certificate_path);
				t.setText(path);
				if (!TextUtils.isEmpty(path)) {
					// Any error shown on the field is cleared only when a non-empty path arrives.
					t.setError(null);
				}
				break;
			case 1:
				EditText k = (EditText) findViewById(R.id.key_path);
				k.setText(path);
				if (!TextUtils.isEmpty(path)) {
					k.setError(null);
				}
				break;
			default:
				break;
			}
		}
		// Other request codes, and results that are not RESULT_OK, change nothing here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// save context
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certificate_layout);
		this.readExtras(getIntent());
		this.setupViews();
	}
}
