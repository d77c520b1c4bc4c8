package org.c.a.a;

/**
 * An integrity measurement collector (IMC), as the TNC client drives it.
 */
public interface a_2 {
    /** Initializes the collector with the TNC client it reports to. */
    void a(c tncc) throws org.c.a.b;

    /** Terminates the collector. */
    void a() throws org.c.a.b;

    /** The connection went into a new state (0 create, 1 handshake, 2 allowed, 3 isolated, 4 none, 5 delete). */
    void a(b connection, long state) throws org.c.a.b;

    /** A handshake begins on the connection. */
    void b(b connection) throws org.c.a.b;

    /** A message of the type arrived on the connection. */
    void a(b connection, long messageType, byte[] message) throws org.c.a.b;

    /** The batch of messages on the connection is complete. */
    void a(b connection) throws org.c.a.b;
}
