// Stand-in for the game's level server (daily puzzles, online levels, avatars): a plain static
// file server on 127.0.0.1 (the JDK's com.sun.net.httpserver) serving the files of one folder
// (level_<n>.dat, level_<n>a.jpg, level_<n>b.png, the daily info...) unchanged.
// Tests and the app's run start it on a free port and point the Remote Config URLs at baseUrl().
package levelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class LevelServer {
    private final HttpServer server;
    private final File root;

    private LevelServer(HttpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /** Serves the folder on the given port of 127.0.0.1 (0: a free port). */
    public static LevelServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LevelServer levelServer = new LevelServer(server, folder);
        server.createContext("/", levelServer::handle);
        server.start();
        return levelServer;
    }

    /** E.g. "http://127.0.0.1:41234" (no slash at the end). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
