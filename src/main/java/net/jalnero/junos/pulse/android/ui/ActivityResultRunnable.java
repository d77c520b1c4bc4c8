/*
 * Wraps a key chain chooser result so it can be posted and run later; each run calls
 * handleKeyChainAlias once, whichever way the result went.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;

import net.jalnero.junos.pulse.android.util.FileLogger;

/**
 * Signs in with the alias the key chain popup returns, on whatever thread posts it.
 */
final class ActivityResultRunnable implements Runnable {
    private final SignInActivity activity;
    private final int resultCode;
    private final String alias;
    ActivityResultRunnable(SignInActivity activity,
                           int resultCode, String alias) {
        this.activity = activity;
        this.resultCode = resultCode;
        this.alias = alias;
    }

    public void run() {
        // Any result other than RESULT_OK falls back to the static expectedCertAlias, which
        // CertLoginRunnable saves before it starts the popup.
        if (resultCode == Activity.RESULT_OK) {
            FileLogger.logDebug("onActivityResult alias=" + alias);
            activity.handleKeyChainAlias(alias);
        }
        else {
            FileLogger.logDebug("onActivityResult m_certAuthCertAlias=" + SignInActivity.expectedCertAlias);
            activity.handleKeyChainAlias(SignInActivity.expectedCertAlias);
        }
    }
}
