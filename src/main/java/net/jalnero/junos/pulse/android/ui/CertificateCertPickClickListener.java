/*
 * Starts the file picker for the certificate file, or shows a no-card toast when external storage
 * is not mounted.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class CertificateCertPickClickListener implements View.OnClickListener
{
	final CertificateActivity activity;

	CertificateCertPickClickListener(final CertificateActivity activity)
	{
		super();
		this.activity = activity;
	}

	public final void onClick(View v)
	{
		// "mounted" is the external storage state for a mounted card; any other state, such as
		// read-only, shows the toast.
		if(Environment.getExternalStorageState().equals("mounted"))
		{
			Intent intent = new Intent(activity.context, PickFileActivity.class);
			// Extension 0 and request code 0 mark this as the certificate pick; the key pick uses
			// 1 for both, so the result can be told apart.
			intent.putExtra("extension", 0);
			activity.startActivityForResult(intent, 0);
		}
		else
		{
			Toast.makeText(activity.context, activity.getString(R.string.no_card), Toast.LENGTH_LONG).show();
		}
	}
}
