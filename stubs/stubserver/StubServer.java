/* Stand-in for the app's server (not available): a small HTTP server on 127.0.0.1 for the start
 * command and the tests. Its port is the setting stub.port (0, the default, takes a free port).
 * Endpoints: GET /ping answers "pong" and the server's time in milliseconds. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StubServer {
    private final HttpServer server;

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("stub.port", 0)), 0);
        server.createContext("/ping", exchange -> answer(exchange, "pong " + System.currentTimeMillis()));
        server.start();
    }

    /** The base URL, with a slash at the end, that config.Settings.SERVER_URL takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
