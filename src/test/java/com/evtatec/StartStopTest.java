/*
 * Checks the plugin's first start and a restart. The first start has no config.yml, so the plugin
 * copies the default, installs examples, turns metrics on and builds even though the web server
 * cannot bind. The restart test starts twice on one folder: it checks that an example deleted
 * between starts stays deleted and that stopping closes the web server's port.
 */
package com.evtatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    /** Nothing here may listen on 0.0.0.0, so the default port is held on 127.0.0.1 and the web server can't start. */
    @Test
    void firstStartWritesConfigInstallsExamplesStartsMetricsAndBuilds(@TempDir Path dir) throws Exception {
        // hold returns null when the port is already taken, and try-with-resources skips a null
        // resource. The constructor is called directly, so no config is written beforehand and the
        // defaults apply.
        try (ServerSocket held = hold(8163); TestServer t = new TestServer(dir)) {
            t.await("Could not start the pack web server");
            t.await("Pack ready");
            // The written config.yml must match the jar's /config.yml byte for byte.
            assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
                    Files.readString(t.data.resolve("config.yml")));
            for (String file : new String[]{"items/example.yml", "guis/example.yml"}) {
                assertTrue(Files.isRegularFile(t.data.resolve(file)), file);
            }
            // A client measures a glyph up to its last column that is not fully transparent, so the art is opaque.
            for (String png : new String[]{"gui/example_menu", "item/ruby"}) {
                BufferedImage image = ImageIO.read(t.data.resolve("packs/example/assets/packloader/textures/" + png + ".png").toFile());
                for (int argb : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())) {
                    assertEquals(0xFF, argb >>> 24, png);
                }
            }
            // Metrics are on by default, so bStats writes its own config under plugins.
            assertTrue(Files.isRegularFile(dir.resolve("plugins/bStats/config.yml")));
            // With no web server and no CDN there is nothing to send from, yet the pack file is
            // still built.
            assertNull(t.plugin.getPackServer());
            assertTrue(t.run("packloader send all").contains("§cThe web server is not running and no CDN is set."));
            assertTrue(Files.isRegularFile(t.plugin.getPack().file()));
        }
    }

    @Test
    void restartKeepsRemovedExamplesAndStopClosesTheWebServer(@TempDir Path dir) throws Exception {
        int port;
        try (TestServer t = TestServer.start(dir)) {
            // TestServer.start sets metrics.enabled to false, so no bStats folder appears.
            assertFalse(Files.exists(dir.resolve("plugins/bStats")));
            Files.delete(t.data.resolve("items/example.yml"));
            port = t.port();
            // The connection succeeds while the server runs, and the same connection must fail
            // once close has stopped it.
            new Socket("127.0.0.1", port).close();
        }
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        try (TestServer t = TestServer.start(dir)) {
            assertFalse(Files.exists(t.data.resolve("items/example.yml")));
            assertTrue(t.output().contains("Loaded 0 custom item(s)"));
        }
    }

    /**
     * Binds on loopback with a backlog of 50, and returns null instead of throwing if the port is
     * in use.
     */
    private static ServerSocket hold(int port) {
        try {
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException alreadyHeld) {
            return null;
        }
    }
}
