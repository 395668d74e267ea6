package com.evtatec;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Publishes the built pack to a CDN instead of serving it from this server, and returns the public URL players
 * should download from.
 */
final class CdnUploader {

    record Settings(String mode, String publicUrl, String uploadUrl, String method, Map<String, String> headers) {
        /**
         * Mode is lowercased and trimmed with default none, and method is uppercased with default
         * PUT. Header values go through String.valueOf, so YAML numbers or booleans are sent as
         * text.
         */
        static Settings from(FileConfiguration cfg) {
            Map<String, String> headers = new LinkedHashMap<>();
            var h = cfg.getConfigurationSection("cdn.upload-headers");
            if (h != null) {
                for (String k : h.getKeys(false)) {
                    headers.put(k, String.valueOf(h.get(k)));
                }
            }
            return new Settings(
                    cfg.getString("cdn.mode", "none").toLowerCase(Locale.ROOT).trim(),
                    cfg.getString("cdn.public-url", ""),
                    cfg.getString("cdn.upload-url", ""),
                    cfg.getString("cdn.upload-method", "PUT").toUpperCase(Locale.ROOT).trim(),
                    headers);
        }
    }

    private static volatile HttpClient client;

    private CdnUploader() {
    }

    /**
     * Built on first use. Two callers racing here may each build a client, and either one is then
     * kept.
     */
    private static HttpClient client() {
        HttpClient c = client;
        if (c == null) {
            c = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(15))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            client = c;
        }
        return c;
    }

    /** Expands the {hash} and {file} placeholders used by both the public and upload URL templates. */
    private static String fill(String template, BuiltPack pack) {
        // Example: with file pack.zip, the template packs/{file} becomes packs/pack.zip. Templates
        // without placeholders pass through unchanged.
        return template.replace("{hash}", pack.sha1Hex())
                .replace("{file}", pack.file().getFileName().toString());
    }

    /**
     * @return the CDN URL to serve the pack from, or {@code null} to keep the built-in server (mode none, a bad
     *     setting, or the upload failed).
     */
    static String publish(Settings s, BuiltPack pack, Logger log) {
        if (s.mode().equals("none") || s.mode().isEmpty()) {
            return null;
        }
        if (s.publicUrl().isBlank()) {
            log.warning("cdn.mode is '" + s.mode() + "' but cdn.public-url is empty - using the built-in server.");
            return null;
        }
        String publicUrl = fill(s.publicUrl(), pack);

        // In url mode nothing is uploaded or checked, and the public URL is returned as is.
        if (s.mode().equals("url")) {
            log.info("CDN (url mode): players download from " + publicUrl + " - make sure " + pack.file().getFileName() + " is uploaded there.");
            return publicUrl;
        }
        if (!s.mode().equals("upload")) {
            log.warning("Unknown cdn.mode '" + s.mode() + "' (use none, url or upload).");
            return null;
        }
        if (s.uploadUrl().isBlank()) {
            log.warning("cdn.mode is 'upload' but cdn.upload-url is empty - using the built-in server.");
            return null;
        }
        if (!s.method().equals("PUT") && !s.method().equals("POST")) {
            log.warning("cdn.upload-method must be PUT or POST - using the built-in server.");
            return null;
        }

        try {
            String target = fill(s.uploadUrl(), pack);
            // Content-Type is set first and configured headers are set after it, so a configured
            // Content-Type is sent instead.
            HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(target))
                    .timeout(Duration.ofMinutes(10))
                    .header("Content-Type", "application/zip");
            for (Map.Entry<String, String> h : s.headers().entrySet()) {
                rb.setHeader(h.getKey(), h.getValue());
            }
            rb.method(s.method(), HttpRequest.BodyPublishers.ofFile(pack.file()));

            long start = System.currentTimeMillis();
            HttpResponse<String> resp = client().send(rb.build(), HttpResponse.BodyHandlers.ofString());
            int code = resp.statusCode();
            // Any 2xx status counts as success, and other statuses fall back to the built-in
            // server.
            if (code / 100 == 2) {
                log.info("Pack uploaded to CDN (HTTP " + code + ", " + (System.currentTimeMillis() - start) + " ms). Players use " + publicUrl);
                return publicUrl;
            }
            // Truncate the body we log so a large error page doesn't flood the console.
            String body = resp.body() == null ? "" : resp.body();
            if (body.length() > 200) {
                body = body.substring(0, 200);
            }
            log.warning("CDN upload failed: HTTP " + code + " " + body + " - falling back to the built-in server.");
        } catch (Exception ex) {
            log.warning("CDN upload failed: " + ex.getClass().getSimpleName() + ": " + ex.getMessage() + " - falling back to the built-in server.");
        }
        return null;
    }
}
