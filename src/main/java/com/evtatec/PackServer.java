package com.evtatec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The built-in web server, on the JDK's own HTTP server: players download the current pack from
 * {@code /pack.zip}, and admins upload packs through {@code /upload/<token>} (a page, or PUT as curl -T sends).
 */
public final class PackServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final String UPLOAD_PAGE = """
            <!doctype html>
            <meta charset="utf-8">
            <title>PackLoader upload</title>
            <h1>Upload a resource pack</h1>
            <input type="file" id="file" accept=".zip"> <button onclick="upload()">Upload</button>
            <p id="status"></p>
            <script>
            function upload() {
              const file = document.getElementById('file').files[0];
              const status = document.getElementById('status');
              if (!file) return;
              status.textContent = 'Uploading...';
              fetch(location.pathname.replace(/\\/$/, '') + '/' + encodeURIComponent(file.name), {method: 'PUT', body: file})
                .then(r => r.text()).then(t => status.textContent = t, e => status.textContent = 'Failed: ' + e);
            }
            </script>
            """;

    private final PackLoader plugin;
    /** Upload token → the time it stops being valid, in epoch milliseconds. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    public PackServer(PackLoader plugin) {
        this.plugin = plugin;
    }

    /** Binds {@code http.bind-address}:{@code http.port}; throws when it can't. */
    public void start() throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(plugin.getConfig().getString("http.bind-address", "0.0.0.0"),
                plugin.getConfig().getInt("http.port", 8163)), 0);
        s.createContext("/pack.zip", this::servePack);
        s.createContext("/upload/", this::upload);
        // Downloads run side by side, so one slow player doesn't hold up the others.
        executor = Executors.newCachedThreadPool();
        s.setExecutor(executor);
        s.start();
        http = s;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** The port it listens on; a reload that changes http.port does not move it. */
    public int port() {
        return http.getAddress().getPort();
    }

    public boolean isRunning() {
        return http != null;
    }

    /** A new random token for the upload page, valid for {@code upload.token-expire-minutes}. */
    public String createUploadToken() {
        long now = System.currentTimeMillis();
        tokens.values().removeIf(expires -> expires <= now);
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, now + plugin.getConfig().getLong("upload.token-expire-minutes", 15) * 60_000);
        return token;
    }

    /** GET or HEAD /pack.zip, with any query: the current pack's zip, or 404 before the first build. */
    private void servePack(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            BuiltPack pack = plugin.getPack();
            if (!ex.getRequestURI().getPath().equals("/pack.zip")) {
                send(ex, 404, "Not found.");
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "Use GET.");
            } else if (pack == null) {
                send(ex, 404, "The pack is not built yet.");
            } else {
                ex.getResponseHeaders().set("Content-Type", "application/zip");
                if (method.equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(pack.size()));
                    ex.sendResponseHeaders(200, -1);
                } else {
                    ex.sendResponseHeaders(200, pack.size());
                    try (OutputStream out = ex.getResponseBody()) {
                        Files.copy(pack.file(), out);
                    }
                }
            }
        } finally {
            ex.close();
        }
    }

    /** GET /upload/<token> gives the page; PUT /upload/<token>/<name>.zip saves packs/<name>.zip and rebuilds. */
    private void upload(HttpExchange ex) throws IOException {
        try {
            String[] parts = ex.getRequestURI().getPath().split("/");
            Long expires = parts.length > 2 ? tokens.get(parts[2]) : null;
            String method = ex.getRequestMethod();
            if (expires == null || expires <= System.currentTimeMillis()) {
                send(ex, 403, "This upload link is unknown or has expired - run /packloader upload again.");
            } else if (parts.length == 3 && method.equals("GET")) {
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                byte[] page = UPLOAD_PAGE.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
            } else if (parts.length < 4 || !method.equals("PUT")) {
                send(ex, 405, "Send the file with PUT to /upload/<token>/<name>.zip.");
            } else if (!parts[parts.length - 1].toLowerCase(Locale.ROOT).endsWith(".zip")) {
                send(ex, 400, "Only .zip files can be uploaded.");
            } else {
                // Only the file name of the last path segment is used (on Windows a \ in it
                // separates folders too), so a name can't point outside packs/.
                String name = Path.of(parts[parts.length - 1]).getFileName().toString();
                Path target = plugin.getDataFolder().toPath().resolve("packs").resolve(name);
                Files.createDirectories(target.getParent());
                // The body goes to a .part file first, so an upload cut short never replaces a
                // pack of the same name, and a build never reads a half-written zip.
                Path part = target.resolveSibling(name + ".part");
                try (InputStream in = ex.getRequestBody()) {
                    Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
                send(ex, 200, "Uploaded " + name + " - the pack is being rebuilt.");
                plugin.onUploaded(name);
            }
        } finally {
            ex.close();
        }
    }

    /** A short plain-text answer; a HEAD request gets the status alone. */
    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }
}
