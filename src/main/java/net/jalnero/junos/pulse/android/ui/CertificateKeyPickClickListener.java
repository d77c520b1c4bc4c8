/*
 * Starts the file picker for the private key file, or shows a no-card toast when external storage
 * is not mounted.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class CertificateKeyPickClickListener implements View.OnClickListener
{
	final CertificateActivity activity;

	CertificateKeyPickClickListener(final CertificateActivity activity)
	{
		super();
		this.activity = activity;
	}

	public final void onClick(View v)
	{
		// Only the "mounted" state opens the picker; every other storage state falls through to
		// the toast.
		if(Environment.getExternalStorageState().equals("mounted"))
		{
			Intent intent = new Intent(activity.context, PickFileActivity.class);
			// Extension 1 and request code 1 mark this as the key pick, while the certificate pick
			// uses 0.
			intent.putExtra("extension", 1);
			activity.startActivityForResult(intent, 1);
		}
		else
		{
			Toast.makeText(activity.context, activity.getString(R.string.no_card), Toast.LENGTH_LONG).show();
		}
	}
}
