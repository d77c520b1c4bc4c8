package net.jalnero.junos.pulse.android.scan2;

/**
 * Told how far the preparation of a scan has come.
 */
public interface ProgressListener {

    void onProgress(int max, int current);
}
