/*
 * Tests serving and delivery of the pack against a TestServer bound to 127.0.0.1. The areas
 * covered are pack.zip downloads, offers to players (logged as "[name] resource pack:" lines), URL
 * building from config, web uploads, the diag report and CDN modes. For the CDN tests a local
 * HttpServer records what the plugin sends. Requests go through http on one shared HttpClient and
 * return byte bodies. sha1 hex-encodes a digest so a download can be compared with
 * BuiltPack.sha1Hex.
 */
package com.evtatec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebTest {

    /**
     * Shared by every test; each call builds a new request, so no request state carries over
     * between tests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * The query after /pack.zip is ignored. HEAD gives the size without a body, POST gets 405, and
     * any other path gets 404.
     */
    @Test
    void packZipIsServedForGetAndHeadWithAnyQuery(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            String base = "http://127.0.0.1:" + t.port();
            BuiltPack pack = t.plugin.getPack();
            var get = http("GET", base + "/pack.zip?h=anything", null);
            assertEquals(200, get.statusCode());
            assertEquals("application/zip", get.headers().firstValue("Content-Type").orElse(""));
            assertEquals(pack.sha1Hex(), sha1(get.body()));
            var head = http("HEAD", base + "/pack.zip", null);
            assertEquals(200, head.statusCode());
            assertEquals(pack.size(), head.headers().firstValueAsLong("Content-Length").orElse(-1));
            assertEquals(405, http("POST", base + "/pack.zip", new byte[1]).statusCode());
            assertEquals(404, http("GET", base + "/pack.zip.bak", null).statusCode());
        }
    }

    @Test
    void beforeTheFirstBuildNothingIsServedOrSent(@TempDir Path dir) throws Exception {
        // A plain file named packs makes the first build fail, so no pack exists to serve or send.
        Path data = dir.resolve("plugins/PackLoader");
        Files.createDirectories(data);
        Files.writeString(data.resolve("packs"), "not a folder");
        TestServer.configureLocal(dir, "send.delay-ticks", 1);
        try (TestServer t = new TestServer(dir)) {
            t.await("Failed to build the resource pack");
            assertEquals(404, http("GET", "http://127.0.0.1:" + t.port() + "/pack.zip", null).statusCode());
            t.run("join Alex op");
            assertTrue(t.run("packloader send all").contains("The pack is not built yet."));
            // Even though Alex joined with a 1-tick send delay, no offer line appears anywhere.
            assertFalse(t.output().contains("resource pack:"));
        }
    }

    @Test
    void sendOnJoinAfterTheDelayAndByCommandWithPromptAndForce(@TempDir Path dir) throws Exception {
        // The prompt's & codes come out as § codes, so &a and &l become §a and §l in the offer
        // line.
        try (TestServer t = TestServer.start(dir, "send.delay-ticks", 40, "send.prompt", "&aPlease &lload", "send.force", true)) {
            // This is the offer as the player log prints it: the URL with ?h= set to the hash,
            // then sha1, prompt and force.
            String offer = " resource pack: http://127.0.0.1:" + t.port() + "/pack.zip?h=" + t.plugin.getPack().sha1Hex()
                    + " sha1=" + t.plugin.getPack().sha1Hex() + " prompt=";
            t.run("join Alex op");
            // No offer exists 1.5 seconds after the join, yet one arrives later, so the 40-tick
            // delay is applied.
            Thread.sleep(1500);
            assertFalse(t.output().contains("[Alex] resource pack"));
            t.await("[Alex]" + offer + "§aPlease §lload force=true");
            // With on-join off, Bob gets nothing when he joins. The empty prompt is then sent as
            // null, with force false.
            t.reload("send.on-join", false, "send.delay-ticks", 1, "send.prompt", "", "send.force", false);
            t.run("join Bob");
            String sent = t.run("packloader send Bob");
            assertTrue(sent.contains("[Bob]" + offer + "null force=false") && sent.contains("Pack sent to Bob."), sent);
            String all = t.run("packloader send all");
            assertTrue(all.contains("[Alex] resource pack") && all.contains("[Bob] resource pack") && all.contains("sent to all players."));
            String self = t.run("as Alex packloader send");
            assertTrue(self.contains("[Alex] resource pack") && self.contains("[to Alex] " + PackLoader.PREFIX + "Pack sent to Alex."));
            // From the console, send with no name has no player to fall back on.
            assertTrue(t.run("packloader send").contains("§cPlayer not found."));
            // There are five offers: Alex on join, Bob by name, both players for all, and Alex for
            // himself. A split with limit -1 keeps trailing empties, so parts minus one is the
            // count.
            assertEquals(5, t.output().split("resource pack:", -1).length - 1);
        }
    }

    /**
     * FAILED_DOWNLOAD and INVALID_URL both log a warning, and the first also reports the open port
     * and the URL. SUCCESSFULLY_LOADED prints nothing.
     */
    @Test
    void failedPackDownloadsLogTheUrl(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir, "send.on-join", false)) {
            t.run("join Alex");
            String failed = t.run("pack Alex FAILED_DOWNLOAD");
            assertTrue(failed.contains("WARNING] [PackLoader] Alex could not download the pack (FAILED_DOWNLOAD)"), failed);
            assertTrue(failed.contains("TCP port " + t.port() + " is open. URL: " + t.plugin.getPackUrl(null)));
            assertTrue(t.run("pack Alex INVALID_URL").contains("could not download the pack (INVALID_URL)"));
            assertEquals("", t.run("pack Alex SUCCESSFULLY_LOADED"));
        }
    }

    @Test
    void urlComesFromThePublicSettingsOrThePlayersHost(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            String path = "/pack.zip?h=" + t.plugin.getPack().sha1Hex();
            assertTrue(t.run("packloader url").contains("Pack URL: §fhttp://127.0.0.1:" + t.port() + path));
            // HTTPS on port 443 leaves the port out, plain HTTP keeps :443, and HTTP on 80 leaves
            // it out. An IPv6 host gets brackets.
            t.reload("http.public-host", "mc.example.invalid", "http.public-port", 443, "http.public-https", true);
            assertTrue(t.run("packloader url").contains("§fhttps://mc.example.invalid" + path));
            t.reload("http.public-https", false);
            assertTrue(t.run("packloader url").contains("§fhttp://mc.example.invalid:443" + path));
            t.reload("http.public-port", 80);
            assertTrue(t.run("packloader url").contains("§fhttp://mc.example.invalid" + path));
            t.reload("http.public-host", "::1");
            assertTrue(t.run("packloader url").contains("§fhttp://[::1]" + path));
            // With an empty public host and port 0, the URL uses the host the player connected
            // with (localhost) and the web server's port.
            t.reload("http.public-host", "", "http.public-port", 0);
            t.run("join Alex op");
            assertTrue(t.run("as Alex packloader url").contains("§fhttp://localhost:" + t.port() + path));
            int port = t.port();
            // After http.port is raised by one, the URL still shows the previous port.
            t.reload("http.port", port + 1);
            assertTrue(t.run("as Alex packloader url").contains("§fhttp://localhost:" + port + path));
        }
    }

    @Test
    void webUploadSavesTheZipRebuildsAndRefusesBadRequests(@TempDir Path dir) throws Exception {
        // An expiry of 0 minutes makes the issued upload URL refuse with 403.
        try (TestServer t = TestServer.start(dir, "upload.token-expire-minutes", 0)) {
            byte[] zip = zip("assets/up/texts/hello.txt");
            assertEquals(403, http("PUT", uploadUrl(t), zip).statusCode());
            t.reload("upload.token-expire-minutes", 15);
            String url = uploadUrl(t);
            // The page is the upload URL without its file name, and a GET on it returns the HTML
            // form.
            String page = url.substring(0, url.lastIndexOf('/'));
            assertTrue(page.startsWith("http://127.0.0.1:" + t.port() + "/upload/"));
            var html = http("GET", page, null);
            assertEquals(200, html.statusCode());
            assertTrue(html.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
            assertTrue(new String(html.body()).contains("<h1>Upload a resource pack</h1>"));
            // Replacing the final word segment (the token) with 32 zeros gives 403. A file name
            // that is not a .zip gives 400.
            assertEquals(403, http("PUT", page.replaceAll("\\w+$", "0".repeat(32)) + "/other.zip", zip).statusCode());
            assertEquals(400, http("PUT", page + "/notes.txt", zip).statusCode());
            // A valid PUT saves packs/mypack.zip and starts a rebuild.
            assertEquals(200, http("PUT", url, zip).statusCode());
            t.await("Pack ready");
            try (var s = Files.list(t.data.resolve("packs"))) {
                assertEquals("example, mypack.zip", String.join(", ", s.map(p -> p.getFileName().toString()).sorted().toList()));
            }
            // An upload cut short leaves the pack of that name as it was.
            try (Socket cut = new Socket("127.0.0.1", t.port())) {
                cut.getOutputStream().write(("PUT " + URI.create(url).getPath() + " HTTP/1.1\r\nHost: x\r\n"
                        + "Content-Length: 9999\r\n\r\nPK").getBytes());
            }
            Path part = t.data.resolve("packs/mypack.zip.part");
            for (int i = 0; i < 250 && !Files.exists(part); i++) Thread.sleep(20);
            assertArrayEquals(zip, Files.readAllBytes(t.data.resolve("packs/mypack.zip")));
            assertTrue(Files.exists(part));
            // The rebuilt pack includes the uploaded entry.
            try (ZipFile z = new ZipFile(t.plugin.getPack().file().toFile())) {
                assertTrue(z.getEntry("assets/up/texts/hello.txt") != null);
            }
            t.reload("upload.enabled", false);
            assertTrue(t.run("packloader upload").contains("Uploads are disabled"));
        }
    }

    @Test
    void diagReportsThePackAndSelfTestAndHidesCdnSecrets(@TempDir Path dir) throws Exception {
        // The upload URL and the Authorization header must appear in the report only as <hidden>.
        // The report also gives the pack's file count, size and hash, plus the result of an HTTP
        // self-test.
        try (TestServer t = TestServer.start(dir, "cdn.upload-url", "https://cdn.invalid/S3CRET",
                "cdn.upload-headers.Authorization", "Bearer T0KEN")) {
            assertTrue(t.run("packloader diag").contains("Collecting diagnostics..."));
            t.await("Report saved");
            String report = Files.readString(t.data.resolve("diag.txt"));
            BuiltPack pack = t.plugin.getPack();
            assertTrue(report.contains("Pack: 8 files, " + pack.size() + " bytes, sha1 " + pack.sha1Hex()), report);
            assertTrue(report.contains("Self-test: HTTP 200"));
            assertTrue(report.contains("  cdn.upload-url: <hidden>"));
            assertTrue(report.contains("  cdn.upload-headers.Authorization: <hidden>"));
            assertFalse(report.contains("S3CRET") || report.contains("T0KEN"));
        }
    }

    @Test
    void cdnUrlAndUploadModesFallBackToTheBuiltInServer(@TempDir Path dir) throws Exception {
        // The CDN logs each request as method, URI, Authorization, X-Num, Content-Type and body
        // SHA-1. While status is 500 it blocks on gate, which keeps that upload open.
        AtomicInteger status = new AtomicInteger(200);
        Semaphore gate = new Semaphore(0);
        List<String> got = new CopyOnWriteArrayList<>();
        HttpServer cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cdn.createContext("/", ex -> {
            Headers h = ex.getRequestHeaders();
            try {
                got.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + h.getFirst("Authorization") + " "
                        + h.getFirst("X-Num") + " " + h.getFirst("Content-Type") + " " + sha1(ex.getRequestBody().readAllBytes()));
            } catch (Exception e) {
                got.add(e.toString());
            }
            if (status.get() == 500) gate.acquireUninterruptibly();
            ex.sendResponseHeaders(status.get(), -1);
            ex.close();
        });
        cdn.start();
        // In url mode, {hash} and {file} in public-url become the SHA-1 and pack-<sha>.zip, and
        // nothing is uploaded.
        try (TestServer t = TestServer.start(dir, "cdn.mode", "url", "cdn.public-url", "https://cdn.invalid/{hash}/{file}")) {
            String sha = t.plugin.getPack().sha1Hex();
            String cdnUrl = "https://cdn.invalid/" + sha + "/pack-" + sha + ".zip";
            t.run("join Alex op");
            t.await("[Alex] resource pack: " + cdnUrl + " sha1=" + sha);
            // Upload mode PUTs the pack to upload-url with the configured headers, and X-Num
            // arrives as the text 5.
            t.reload("cdn.mode", "upload", "cdn.upload-url", "http://127.0.0.1:" + cdn.getAddress().getPort() + "/up/{file}",
                    "cdn.upload-headers.Authorization", "Bearer k", "cdn.upload-headers.X-Num", 5,
                    "cdn.upload-headers.Content-Type", "application/x-zip");
            String sent = " /up/pack-" + sha + ".zip Bearer k 5 application/x-zip " + sha;
            assertEquals(List.of("PUT" + sent), got);
            assertTrue(t.run("packloader url").contains("§f" + cdnUrl));
            // With a CDN URL, a failed download logs that URL and skips the TCP port check.
            String failed = t.run("pack Alex FAILED_DOWNLOAD");
            assertTrue(failed.contains("URL: " + cdnUrl) && !failed.contains("TCP port"), failed);
            // The lowercase "post" is accepted and the upload uses POST.
            t.reload("cdn.upload-method", "post");
            assertEquals("POST" + sent, got.get(1));
            // The new file changes the hash, so the third upload hits status 500 and stalls on
            // gate.
            status.set(500);
            Files.writeString(t.data.resolve("packs/example/new.txt"), "new");
            t.run("packloader reload");
            for (int i = 0; i < 250 && got.size() < 3; i++) Thread.sleep(20);
            assertEquals(3, got.size());
            // While the upload runs, the last pack is still served in full.
            assertEquals(sha, sha1(http("GET", "http://127.0.0.1:" + t.port() + "/pack.zip", null).body()));
            // Once released, the 500 failure leaves the URL on the built-in server with the new
            // hash.
            gate.release();
            t.await("[to console] " + PackLoader.PREFIX + "Pack ready");
            assertTrue(t.output().contains("CDN upload failed: HTTP 500"));
            String builtIn = "§fhttp://127.0.0.1:" + t.port() + "/pack.zip?h=" + t.plugin.getPack().sha1Hex();
            assertTrue(t.run("packloader url").contains(builtIn));
            status.set(200);
            // GET is rejected with a message and no request is made, so got stays at 3 and the URL
            // stays on the built-in server.
            t.reload("cdn.upload-method", "GET");
            assertEquals(3, got.size());
            assertTrue(t.output().contains("cdn.upload-method must be PUT or POST"));
            assertTrue(t.run("packloader url").contains(builtIn));
        } finally {
            // Releasing again here lets a handler still waiting on gate finish when an assertion
            // fails before the first release.
            gate.release();
            cdn.stop(0);
        }
    }

    /** Runs /packloader upload and returns the URL of its curl line. */
    private static String uploadUrl(TestServer t) {
        // The command prints a curl -T mypack.zip line whose URL ends in the token, then the file
        // name.
        Matcher m = Pattern.compile("curl -T mypack\\.zip (\\S+)").matcher(t.run("packloader upload"));
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * A null body sends none, as GET and HEAD require.
     */
    private static HttpResponse<byte[]> http(String method, String url, byte[] body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).method(method, body == null
                ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Builds an in-memory zip with one entry of that name holding the text hello.
     */
    private static byte[] zip(String entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry(entry));
            z.write("hello".getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * HexFormat.of gives lowercase hex, the same form as the values this is compared with.
     */
    private static String sha1(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }
}
