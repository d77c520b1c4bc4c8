/*
 * Shared listener handling for UrlChecker implementations: subclasses supply start and cancel and
 * call notifyListeners to hand each URL to every added listener, in the order they were added.
 */
package net.jalnero.junos.pulse.android.urlfilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class UrlCheckerBase implements UrlChecker {

    /*
     * List of listeners that are interested in the result of the check
     */
    List listeners;

    @Override
    abstract public void start();

    /**
     * Requires at least one addListener call first, because the list is created there.
     */
    protected final void notifyListeners(String urlCat) {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            ((UrlResultListener) iterator.next()).onUrlResult(urlCat);
        }
    }

    @Override
    public void addListener(UrlResultListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice.
        if (listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }

    @Override
    abstract public void cancel();
}
