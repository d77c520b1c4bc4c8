/*
 * A source of URLs to check that can be started, listened to and cancelled.
 */
package net.jalnero.junos.pulse.android.urlfilter;

public interface UrlChecker {

    void start();

    void addListener(UrlResultListener listener);

    void cancel();
}
