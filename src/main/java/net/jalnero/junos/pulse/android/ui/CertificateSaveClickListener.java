/*
 * Validates the certificate and key paths and returns them to the caller. It trims both fields.
 * When only one path is filled and that file holds both a certificate and a key, it copies that
 * path into the other. If both paths are then set, it finishes with them as result extras.
 * Otherwise it shows a toast and marks each empty field with an error.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.util.PemUtil;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class CertificateSaveClickListener implements View.OnClickListener
{
	final CertificateActivity activity;

	CertificateSaveClickListener(final CertificateActivity activity)
	{
		super();
		this.activity = activity;
	}

	public void onClick(View view)
	{
		// The trimmed values are written back to the activity first, so later steps and the error
		// checks see the same strings.
		activity.certPath = activity.certPathField.getText().toString().trim();
		activity.keyPath = activity.keyPathField.getText().toString().trim();
		// A single file holding both certificate and key may fill the missing path
		if(TextUtils.isEmpty(activity.certPath) || !TextUtils.isEmpty(activity.keyPath))
		{
			// Example: cert "" and key "/sdcard/both.pem", where that file has both parts, gives
			// certPath "/sdcard/both.pem". If the file lacks a certificate, cert stays empty.
			if(TextUtils.isEmpty(activity.certPath) && !TextUtils.isEmpty(activity.keyPath)
					&& PemUtil.hasCertificateAndKey(activity.keyPath))
			{
				activity.certPath = activity.keyPath;
			}
		}
		else
		{
			// Reached only when the cert path is set and the key path is empty; when both are
			// filled, neither is changed.
			if(PemUtil.hasCertificateAndKey(activity.certPath))
		   {
				activity.keyPath = activity.certPath;
			}
		}

		// Both paths must be non-empty after the copy step; the files themselves are not checked
		// here.
		if(!TextUtils.isEmpty(activity.certPath) && !TextUtils.isEmpty(activity.keyPath))
		{
			Intent intent = new Intent();
			// The caller reads the paths from the "auth_cert_path" and "auth_key_path" extras.
			intent.putExtra("auth_cert_path", activity.certPath);
			intent.putExtra("auth_key_path", activity.keyPath);
			((CertificateActivity)activity.context).setResult(-1, intent);
			((CertificateActivity)activity.context).finish();
		}
		else
		{
			Toast.makeText(activity.context, activity.getResources().getString(R.string.profile_create_required_toast), Toast.LENGTH_LONG).show();
			// Each empty field gets its own error, so both can be flagged at once.
			if(TextUtils.isEmpty(activity.certPath))
			{
				activity.certPathField.setError(activity.getString(R.string.profile_certificate_path) + " " + activity.getString(R.string.profile_create_required_field));
			}

			if(TextUtils.isEmpty(activity.keyPath))
			{
				activity.keyPathField.setError(activity.getString(R.string.profile_key_path) + " " + activity.getString(R.string.profile_create_required_field));
			}
		}
	}
}
