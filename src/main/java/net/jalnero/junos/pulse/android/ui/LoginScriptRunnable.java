package net.jalnero.junos.pulse.android.ui;

/**
 * Fills in and submits the gateway's login form, on the web view's thread.
 */
final class LoginScriptRunnable implements Runnable {
    final ParseHtmlPageJSInterface host;

    LoginScriptRunnable(ParseHtmlPageJSInterface host) {
        this.host = host;
    }

    @Override
    public final void run() {
        host.loginActionWithJavaScript();
    }
}
