/*
 * Lazily created single instance that keeps only the last match: a name passed as path, the
 * matching SignatureEntry and an offset. recordMatchAt overwrites all three, and reset restores
 * the empty state of an empty path, offset -1 and no pattern.
 */
package net.jalnero.junos.pulse.android.filetype;

import net.jalnero.junos.pulse.android.signature.SignatureEntry;

public final class ScanResult
{

    private ScanResult()
    {
        reset();
    }

    public static ScanResult getInstance()
    {
        if(instance == null)
            instance = new ScanResult();
        return instance;
    }

    private void recordMatch(String path, SignatureEntry sig)
    {
        recordMatchAt(path, sig, 0);
    }

    private int getOffset()
    {
        return offset;
    }

    protected final void recordMatchAt(String path, SignatureEntry sig, int off)
    {
        pattern = sig;
        this.path = path;
        offset = off;
    }

    protected final void reset()
    {
        path = "";
        offset = -1;
        pattern = null;
    }

    protected final SignatureEntry getPattern()
    {
        return pattern;
    }

    private String path;
    private int offset;
    private SignatureEntry pattern;
    private static ScanResult instance = null;

}
