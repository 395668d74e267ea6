/*
 * Builds a plain-text diagnostic report and writes it as UTF-8 to diag.txt in the plugin's data
 * folder, replacing any earlier file, then returns its path. The report holds server, Java and OS
 * versions, pack state, item and GUI counts, web-server and CDN status, and the pack URL. It also
 * holds a live HEAD probe of that URL, every leaf config value with the CDN upload keys masked,
 * and the list of installed plugins. The probe blocks the calling thread until it answers or times
 * out.
 */
package com.evtatec;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Writes a diagnostic report to {@code diag.txt} in the plugin's data folder. The upload URL and upload headers are
 * hidden in the config dump.
 */
final class Diagnostics {

    private Diagnostics() {
    }

    /**
     * Only directory creation and file writing throw IOException here; selfTest catches its own
     * errors and reports them as text.
     */
    static Path write(PackLoader plugin) throws IOException {
        List<String> out = new ArrayList<>();
        out.add("PackLoader diagnostic report - " + Instant.now());
        out.add("Version: " + plugin.getDescription().getVersion());
        out.add("Server: " + Bukkit.getVersion());
        out.add("Bukkit API: " + Bukkit.getBukkitVersion());
        out.add("Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        out.add("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
        out.add("Online mode: " + Bukkit.getOnlineMode());
        out.add("");

        // A null pack means no pack has been built yet.
        BuiltPack pack = plugin.getPack();
        if (pack == null) {
            out.add("Pack: not built yet");
        } else {
            out.add("Pack: " + pack.fileCount() + " files, " + pack.size() + " bytes, sha1 " + pack.sha1Hex()
                    + ", optimizer saved " + pack.savedBytes() + " bytes");
        }
        out.add("Items: " + plugin.getItems().ids().size() + "  GUIs: " + plugin.getGuis().ids().size());
        // The server is null-checked first, so a missing server reads as not running instead of
        // throwing.
        out.add("Web server running: " + (plugin.getPackServer() != null && plugin.getPackServer().isRunning()));
        out.add("Using CDN: " + plugin.usingCdn());
        // Whatever getPackUrl returns for a null argument, including null, is printed and then
        // probed.
        String url = plugin.getPackUrl(null);
        out.add("Pack URL: " + url);
        out.add("Self-test: " + selfTest(url));
        out.add("");

        out.add("Config (secrets removed):");
        FileConfiguration cfg = plugin.getConfig();
        // getKeys(true) walks nested sections; section keys are skipped, so only leaf values are
        // printed, each under its full dotted path.
        for (String key : cfg.getKeys(true)) {
            if (cfg.isConfigurationSection(key)) {
                continue;
            }
            String lower = key.toLowerCase();
            // startsWith also masks nested keys such as cdn.upload-headers.Authorization, so every
            // configured upload header value is hidden.
            if (lower.startsWith("cdn.upload-url") || lower.startsWith("cdn.upload-headers")) {
                out.add("  " + key + ": <hidden>");
            } else {
                out.add("  " + key + ": " + cfg.get(key));
            }
        }

        out.add("");
        out.add("Other plugins:");
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            out.add("  " + p.getName() + " " + p.getDescription().getVersion());
        }

        Path file = plugin.getDataFolder().toPath().resolve("diag.txt");
        // Creates the data folder if it does not exist yet, since Files.write does not create
        // parent directories.
        Files.createDirectories(file.getParent());
        Files.write(file, out, StandardCharsets.UTF_8);
        return file;
    }

    /**
     * Sends a HEAD request to the pack URL from this machine. Success does not prove that players on other networks
     * can reach it.
     */
    private static String selfTest(String url) {
        // A missing or blank URL is reported without any network call.
        if (url == null || url.isBlank()) {
            return "no URL";
        }
        try {
            // A new client is built for each probe, with shorter timeouts than the upload client:
            // 8 s to connect and 10 s for the request.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(8))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .method("HEAD", HttpRequest.BodyPublishers.noBody())
                    .build();
            // Any status code counts as a response, so a 404 or 500 is still reported as reachable
            // together with its code.
            HttpResponse<Void> resp = client.send(req, HttpResponse.BodyHandlers.discarding());
            return "HTTP " + resp.statusCode() + " (reachable from this machine; players on other networks may still"
                    + " be blocked by a firewall / closed port)";
        } catch (Exception ex) {
            // Timeouts, refused connections and malformed URLs all end up here, and the report
            // shows the exception's class and message.
            return "FAILED: " + ex.getClass().getSimpleName() + ": " + ex.getMessage()
                    + " (port closed, wrong public-host, or the hosting blocks loopback connections)";
        }
    }
}
