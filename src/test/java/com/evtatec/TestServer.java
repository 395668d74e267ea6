package com.evtatec;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The stand-in server in a temporary folder, with PackLoader loaded from the test class path as a server loads it.
 */
final class TestServer implements AutoCloseable {

    final Path folder;
    final Path data;
    final Server server;
    final PackLoader plugin;
    private final List<String> out = new CopyOnWriteArrayList<>();
    private int cursor;

    /** Starts with whatever config.yml the folder holds, or none. */
    TestServer(Path folder) throws Exception {
        this.folder = folder;
        this.data = folder.resolve("plugins/PackLoader");
        server = new Server(folder, out::add);
        plugin = (PackLoader) server.load(getClass().getClassLoader());
        server.start();
    }

    /** Starts with {@link #configureLocal} settings and waits for the first build. */
    static TestServer start(Path folder, Object... settings) throws Exception {
        configureLocal(folder, settings);
        TestServer t = new TestServer(folder);
        t.await("Pack ready");
        return t;
    }

    /** Sets config.yml to 127.0.0.1, a free port, metrics off and the given key/value pairs. */
    static void configureLocal(Path folder, Object... settings) throws Exception {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            configure(folder.resolve("plugins/PackLoader"), "http.bind-address", "127.0.0.1", "http.public-host", "127.0.0.1",
                    "http.port", s.getLocalPort(), "metrics.enabled", false);
        }
        configure(folder.resolve("plugins/PackLoader"), settings);
    }

    /** Sets keys of config.yml, starting from the jar's copy. */
    static void configure(Path data, Object... settings) throws Exception {
        File file = data.resolve("config.yml").toFile();
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(
                file.exists() ? file : new File(TestServer.class.getResource("/config.yml").toURI()));
        for (int i = 0; i < settings.length; i += 2) {
            cfg.set((String) settings[i], settings[i + 1]);
        }
        cfg.save(file);
    }

    /** Runs a console line on the tick thread and returns what it printed there. */
    String run(String line) {
        int from = out.size();
        server.console(line).join();
        return String.join("\n", out.subList(from, out.size()));
    }

    /** Sets config keys and rebuilds, as an admin does with /packloader reload. */
    void reload(Object... settings) throws Exception {
        configure(data, settings);
        run("packloader reload");
        await("[to console] " + PackLoader.PREFIX + "Pack ready");
    }

    /** Waits for a line with the text, after the line the last wait found. */
    String await(String text) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            for (int i = cursor; i < out.size(); i++) {
                if (out.get(i).contains(text)) {
                    cursor = i + 1;
                    return out.get(i);
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return fail("no line with '" + text + "' in:\n" + String.join("\n", out));
    }

    String output() {
        return String.join("\n", out);
    }

    int port() {
        return plugin.getConfig().getInt("http.port");
    }

    @Override
    public void close() {
        server.stop();
    }
}
