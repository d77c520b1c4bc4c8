package org.c.a;

/**
 * The TNC exception: a message and one of the TNC result codes (1 not initialized, 6 invalid
 * parameter, 8 illegal operation, 9 other).
 */
public class b extends Exception {
    private final long resultCode;

    public b(String message, long resultCode) {
        super(message);
        this.resultCode = resultCode;
    }

    public final long getResultCode() {
        return resultCode;
    }
}
