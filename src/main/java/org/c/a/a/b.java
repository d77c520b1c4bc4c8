package org.c.a.a;

/**
 * A connection of the TNC client to the server, as a collector uses it.
 */
public interface b {
    /** Asks for a new handshake, for the given reason. */
    void a(long reason) throws org.c.a.b;

    /** Sends a message of the given type. */
    void a(long messageType, byte[] message) throws org.c.a.b;
}
