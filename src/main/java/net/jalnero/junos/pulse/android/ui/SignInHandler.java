/*
 * Handles messages for the sign-in activity by switching on msg.what; values other than 0, 1, 2, 6
 * and 7 are ignored. Several cases set spyScanPassed. Case 1 chooses between the security policy
 * dialog and resuming the saved session.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class SignInHandler extends Handler {
    private final SignInActivity activity;

    SignInHandler(SignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        boolean resumeFlag = false;

        switch(msg.what) {

            //Hide web view if it is showing
            case 0:
                if (activity.webView.getVisibility() == View.VISIBLE)
                    activity.webView.setVisibility(View.GONE);
                break;
            // Case 6 does everything case 1 does, but passes true to loadSavedSession.
            case 6:
                resumeFlag = true;
                // fall through
            case 1:
                activity.spyScanPassed = true;
                // A positive arg1 shows the security policy dialog instead of resuming; the saved
                // session loads only when pendingUrl is set.
                if (msg.arg1 > 0) {
                    activity.showSecurityPolicyDialog();
                } else if (activity.pendingUrl != null) {
                    // Resume loading even if there was an error in ScanThread.
                    activity.loadSavedSession(resumeFlag);
                }
                break;
            case 2:
                String formatMsg = String.format(activity.getString(R.string.scanning_error), msg.obj);
                Toast.makeText(activity, formatMsg, Toast.LENGTH_SHORT).show();
                break;
            case 7:
                activity.spyScanPassed = true;
                break;
        }
    }
}
