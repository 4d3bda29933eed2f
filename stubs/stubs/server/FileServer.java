// Stand-in for the download server of the game's update APKs and of the gamepad driver APK
// (www.player-portal.example): a plain HTTP file server on 127.0.0.1 that serves the files
// published to it with put(path, bytes).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers only GET requests for paths published with put, each typed as an Android package
 * archive; anything else gets 404, and stop also forgets the published files.
 */
public final class FileServer {

    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** Starts the server on a free port and answers its base URL, ending in "/". */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", FileServer::serve);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        files.clear();
    }

    /** Publishes a file under a path relative to the base URL, e.g. "download/driver/driver.apk". */
    public static void put(String path, byte[] content) {
        files.put("/" + path, content);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        byte[] body = "GET".equals(exchange.getRequestMethod()) ? files.get(exchange.getRequestURI().getPath()) : null;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
