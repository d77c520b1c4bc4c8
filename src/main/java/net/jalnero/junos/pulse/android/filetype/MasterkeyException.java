/*
 * Checked IOException subtype whose getErrorMessage returns the message given at construction, or
 * null for the no-argument form.
 */
package net.jalnero.junos.pulse.android.filetype;

import java.io.IOException;

public final class MasterkeyException extends IOException
{

    public MasterkeyException()
    {
    }

    public MasterkeyException(String message)
    {
        super(message);
    }

    public String getErrorMessage()
    {
        return super.getMessage();
    }

    private static final long VERSION_ID = 1L;
    public static final String MASTERKEY_MESSAGE = "A.Masterkey.a";
}
