/*
 * Abstract scanning contract: prepare builds the search state, setMatchName sets the name reported
 * with a match, and scan or scanRange test a buffer, with scanRange limited to its first datalen
 * bytes.
 */
package net.jalnero.junos.pulse.android.filetype;

public abstract class Scanner
{

    public Scanner()
    {
    }

    public abstract boolean scan(byte data[]);

    public abstract void prepare();

    public abstract void setMatchName(String name);

    public abstract boolean scanRange(byte data[], int datalen);
}
