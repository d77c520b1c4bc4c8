package net.jalnero.junos.pulse.android.ui;

import android.os.Handler;
import android.os.Message;

import net.jalnero.junos.pulse.android.hc.HCService;

/**
 * Takes the host check's outcome to the sign-in screen: a handshake the gateway answered goes on
 * with the page that asked for it, now with the renewed cookie (the gateway then shows its login,
 * remediation or failure page); a failed handshake or a device given no access is rejected.
 */
final class HostCheckResultHandler extends Handler {
    private final SignInActivity activity;

    HostCheckResultHandler(SignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != HCService.MSG_HANDSHAKE_DONE) {
            return;
        }
        if (!HCService.isRefused(msg)) {
            activity.webView.loadUrl(activity.pendingLoginUrl);
        } else {
            if (activity.progressDialog != null) {
                activity.progressDialog.hide();
            }
            activity.showSignInRejected();
        }
    }
}
