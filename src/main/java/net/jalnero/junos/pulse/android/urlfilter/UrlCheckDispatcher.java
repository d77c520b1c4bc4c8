package net.jalnero.junos.pulse.android.urlfilter;

import android.content.Context;

/**
 *
 * This class manages the workers which check the URL received. If another URL is received before the current URL is checked, the
 * current URL check is cancelled
 *
 */
public final class UrlCheckDispatcher implements UrlResultListener {

    /*
     * Reference to the running worker, if any
     */
    UrlCheckWorker currentWorker;

    /*
     * Used to synchronize on the worker reference
     */
    Object lock;

    /*
     * Decides whether a url is to be blocked
     */
    UrlBlockDecider decider;

    /*
     * Thread handle
     */
    Thread worker;

    Context context;

    public UrlCheckDispatcher(UrlBlockDecider decider, Context context) {
        this.currentWorker = null;
        this.decider = decider;
        this.lock = new Object();
        this.context = context;
	}

    /**
     * Only one check runs at a time. A new url cancels the live worker, but cancel only sets a
     * flag, so the old thread still finishes its decider call.
     */
    @Override
    public final void onUrlResult(String url) {
        synchronized (lock) {
            // Reading currentWorker is valid here because it is always assigned together with
            // worker under the same lock.
            if (worker != null && worker.isAlive()) {
                currentWorker.cancel();
            }
            currentWorker = new UrlCheckWorker(this, decider, url);
            worker = new Thread(currentWorker);
            worker.start();
        }

    }
}
