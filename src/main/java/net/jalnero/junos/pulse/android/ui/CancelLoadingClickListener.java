package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;
import android.view.View;

import net.jalnero.junos.pulse.android.util.FileLogger;

/**
 * Cancels a page load in progress; state 1 means loading and 2 means cancelled.
 */
final class CancelLoadingClickListener implements DialogInterface.OnClickListener {
    private final SignInActivity activity;

    CancelLoadingClickListener(SignInActivity activity) {
        this.activity = activity;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
// proceed only if progressState is loading
        if (activity.progressState == 1) {
            // mark it as cancelled
            activity.progressState = 2;

            // stop loading page
            activity.webView.stopLoading();

            // hide the web view
            activity.webView.setVisibility(View.GONE);

            // close the dialog
            activity.progressDialog.hide();
        } else {
            // Any state other than 1 leaves the page, web view and dialog unchanged.
            FileLogger.logDebug("Not cancallable as dialogState=" + activity.progressState);
        }

    }

}
