/*
 * Stand-in for the tunnel engine's socket protector (shrunk name android.net.http.b), which keeps
 * the sockets to the gateway out of the tunnel. The engine can't run on this host, so no tunnel is
 * up and no socket needs protecting: a(Socket) says so by returning false.
 */
package android.net.http;

import java.net.Socket;

public class b {

    public boolean a(Socket socket) {
        return false;
    }
}
