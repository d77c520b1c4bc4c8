package net.jalnero.junos.pulse.android.urlfilter;

public interface UrlBlockDecider {

    /**
     * @param url Url to check
     * @return Returns null if no decision is available, true if url is to be blocked
     *         false if url is to be allowed
     */
    Boolean isBlocked(String url);

    void reset();
}
