package net.jalnero.junos.pulse.android.ui;

/**
 * Fills in and submits the gateway's next-token form, on the web view's thread.
 */
final class NextTokenScriptRunnable implements Runnable {
    final ParseHtmlPageJSInterface host;

    NextTokenScriptRunnable(ParseHtmlPageJSInterface host) {
        this.host = host;
    }

    @Override
    public final void run() {
        host.nextTokenActionWithJavaScript();
    }
}
