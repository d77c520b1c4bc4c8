package net.jalnero.junos.pulse.android.urlfilter;

/**
 * This listener gets informed of a url to be checked
 */
public interface UrlResultListener {

    /**
     * Called with the url to check or the result of a check.
     */
    public void onUrlResult(String url);

}
