/*
 * Stand-in for the app's own site, stats and data server, which can't be had here. JDK only
 * (com.sun.net.httpserver):
 *   GET  /ping   200
 *   POST /stat   the event (one JSON line) is appended to the log file and printed
 *   GET  /other  the file at that path under the served folder (novels.zip, novels-meta.json,
 *                songs, covers, ...), 404 when missing
 * Start: java stubs/StubServer.java [port=8080] [folder=stubs/www] [log=stubs/stat.log]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubServer {

    public final HttpServer server;
    public final File root, log;

    public StubServer(int port, File root, File log) throws IOException {
        this.root = root.getCanonicalFile();
        this.log = log;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/ping")) { answer(ex, 200, "pong".getBytes(StandardCharsets.UTF_8)); return; }
            if (path.equals("/stat") && "POST".equals(ex.getRequestMethod())) {
                String line = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                synchronized (this) {
                    try (OutputStream os = new FileOutputStream(log, true)) { os.write((line + "\n").getBytes(StandardCharsets.UTF_8)); }
                }
                System.out.println("stat " + line);
                answer(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File f = new File(root, path).getCanonicalFile();
            if (!"GET".equals(ex.getRequestMethod()) || !f.isFile() || !f.toPath().startsWith(root.toPath())) {
                answer(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer(ex, 200, Files.readAllBytes(f.toPath()));
        } finally { ex.close(); }
    }

    /** Sends code and body (none when empty) with the given header name, value pairs. */
    public static void answer(HttpExchange ex, int code, byte[] body, String... headers) throws IOException {
        for (int i = 0; i + 1 < headers.length; i += 2) ex.getResponseHeaders().add(headers[i], headers[i + 1]);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    public static void main(String[] a) throws IOException {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8080;
        File root = new File(a.length > 1 ? a[1] : "stubs/www");
        File log = new File(a.length > 2 ? a[2] : "stubs/stat.log");
        root.mkdirs();
        new StubServer(port, root, log);
        System.out.println("stub server on http://localhost:" + port + " serving " + root + ", stats to " + log);
    }
}
