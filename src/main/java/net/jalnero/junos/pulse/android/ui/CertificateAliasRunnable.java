/*
 * Completes certificate selection on the activity. A non-empty chosen alias is returned to the
 * caller and the screen closes; an empty or null alias keeps the screen open and asks the user for
 * one.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class CertificateAliasRunnable implements Runnable {

    SelectCertificateActivity activity;

    CertificateAliasRunnable(SelectCertificateActivity activity){
        this.activity = activity;
    }
  public void run() {
    if (!TextUtils.isEmpty(activity.chosenAlias)) {
        FileLogger.logDebug("User selected alias from keystore: [" + activity.chosenAlias + "]");
        Intent intent = new Intent();
        // The caller gets the alias in the auth_cert_alias extra together with RESULT_OK.
        intent.putExtra("auth_cert_alias", activity.chosenAlias);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    } else {
        // For an empty or null alias, both a long toast and an inline error on the alias field
        // show the same required-alias message.
        Toast.makeText(activity.context,
                activity.getResources().getString(R.string.cert_alias_is_required),
                Toast.LENGTH_LONG).show();
        activity.aliasNameField.setError(activity.getString(R.string.cert_alias_is_required));
    }
  }
}
