package org.c.a.a;

/**
 * The TNC client's callbacks that a collector calls.
 */
public interface c {
    /** The status of the client changed. */
    void a(long status) throws org.c.a.b;

    /** The message types the collector wants to receive. */
    void a(long[] messageTypes) throws org.c.a.b;
}
