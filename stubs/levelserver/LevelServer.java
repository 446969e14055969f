// Stand-in for the game's level server (daily puzzles, online levels, avatars): a plain static
// file server on 127.0.0.1 (the JDK's com.sun.net.httpserver) serving the files of one folder
// (level_<n>.dat, level_<n>a.jpg, level_<n>b.png, the daily info...) unchanged, by GET or HEAD.
// Tests and the app's run start it on a free port and point the Remote Config URLs at baseUrl().
package levelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public final class LevelServer {
    private final HttpServer server;
    private final File root;

    private LevelServer(HttpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /** Serves the folder on a free port of 127.0.0.1. */
    public static LevelServer start(File folder) throws IOException {
        return start(folder, 0);
    }

    /** Serves the folder on the given port of 127.0.0.1 (0: a free port). */
    public static LevelServer start(File folder, int port) throws IOException {
        File root = folder.getCanonicalFile();
        if (!root.isDirectory()) throw new IOException("not a folder: " + folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LevelServer levelServer = new LevelServer(server, root);
        server.createContext("/", levelServer::handle);
        server.start();
        return levelServer;
    }

    /** E.g. "http://127.0.0.1:41234" (no slash at the end). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public File folder() {
        return root;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".dat") || lower.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (lower.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** Serves a folder from the command line: LevelServer FOLDER [PORT]; stops when killed. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: LevelServer FOLDER [PORT]");
            System.exit(2);
        }
        LevelServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.baseUrl());
    }
}
