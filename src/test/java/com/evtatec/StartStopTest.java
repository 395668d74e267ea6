package com.evtatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    /** Nothing here may listen on 0.0.0.0, so the default port is held on 127.0.0.1 and the web server can't start. */
    @Test
    void firstStartWritesConfigInstallsExamplesStartsMetricsAndBuilds(@TempDir Path dir) throws Exception {
        try (ServerSocket held = hold(8163); TestServer t = new TestServer(dir)) {
            t.await("Could not start the pack web server");
            t.await("Pack ready");
            assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
                    Files.readString(t.data.resolve("config.yml")));
            for (String file : new String[]{"items/example.yml", "guis/example.yml",
                    "packs/example/assets/packloader/textures/gui/example_menu.png"}) {
                assertTrue(Files.isRegularFile(t.data.resolve(file)), file);
            }
            assertTrue(Files.isRegularFile(dir.resolve("plugins/bStats/config.yml")));
            assertNull(t.plugin.getPackServer());
            assertTrue(Files.isRegularFile(t.plugin.getPack().file()));
        }
    }

    @Test
    void restartKeepsRemovedExamplesAndStopClosesTheWebServer(@TempDir Path dir) throws Exception {
        int port;
        try (TestServer t = TestServer.start(dir)) {
            assertFalse(Files.exists(dir.resolve("plugins/bStats")));
            Files.delete(t.data.resolve("items/example.yml"));
            port = t.port();
            new Socket("127.0.0.1", port).close();
        }
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        try (TestServer t = TestServer.start(dir)) {
            assertFalse(Files.exists(t.data.resolve("items/example.yml")));
            assertTrue(t.output().contains("Loaded 0 custom item(s)"));
        }
    }

    private static ServerSocket hold(int port) {
        try {
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException alreadyHeld) {
            return null;
        }
    }
}
