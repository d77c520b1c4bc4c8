package net.jalnero.junos.pulse.android;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * The management server, played on this machine at the end point setting: it records each request
 * and answers it with what the test's function computes from it (a fault is sent as status 500).
 */
public final class ManagementServer implements AutoCloseable {

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ManagementServer(Function<String, String> answer) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/soap", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            requests.add(request);
            String reply = answer.apply(request);
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(reply.contains("<faultcode>") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        PreferenceStore.setIpAddress("http://localhost:" + server.getAddress().getPort() + "/soap");
    }

    /** A reply whose result holds the given elements. */
    public static String result(String elements) {
        return "<soap:Envelope><soap:Body><result>" + elements + "</result></soap:Body></soap:Envelope>";
    }

    /** A reply refusing the request with the fault's code and reason. */
    public static String fault(int code, String reason) {
        return fault(code, reason, "");
    }

    /** A refusal whose detail holds the given elements. */
    public static String fault(int code, String reason, String detail) {
        return "<soap:Envelope><soap:Body><soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + reason
                + "</faultstring><detail>" + detail + "</detail></soap:Fault></soap:Body></soap:Envelope>";
    }

    /** The last request of the operation, or null. */
    public String request(int action) {
        String found = null;
        for (String request : requests) { // the service's own reports may reach the server too
            if (request.contains("<request action=\"" + action + "\">")) {
                found = request;
            }
        }
        return found;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
