/*
 * Validates the trimmed token nickname; when the token manager accepts it, the import starts on a
 * new thread, and otherwise an Invalid nickname toast appears.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;
import android.widget.Toast;

final class TokenNicknameClickListener implements View.OnClickListener {
    final RSAImportTokenActivity activity;
    TokenNicknameClickListener(RSAImportTokenActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(View v) {
        // Trimming first means leading or trailing spaces never affect validation; for example, "
        // Work " is checked as "Work".
        String trimmedText = activity.tokenNameField.getText().toString().trim();
        boolean tokenValid = activity.tokenManager.isNicknameOK(trimmedText, false);
        if (tokenValid){
            // The separate thread keeps the import from blocking the thread that handled the
            // click.
            Thread importTokenThread = new TokenImportThread(this);
            importTokenThread.start();
        } else {
            /*
             * Display error message , that the token entered by user was
             * invalid
             */
            Toast.makeText(activity.activityContext, "Invalid nickname", Toast.LENGTH_LONG).show();
        }
    }
}
