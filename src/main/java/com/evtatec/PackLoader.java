/*
 * Plugin entry point that builds, serves and sends the server resource pack. onEnable installs
 * example files, creates the registries, builder and managers, registers listeners and the
 * command, starts the built-in HTTP server and triggers the first build. rebuild reloads config
 * and registries on the main thread, builds and publishes on a worker thread, then swaps the
 * result into the volatile pack and cdnUrl fields back on the main thread; two atomic flags keep
 * at most one build running and fold extra requests into one follow-up. sendPack, getPackUrl and
 * baseUrl turn the current pack and config into a download URL per player, preferring the CDN
 * link.
 */
package com.evtatec;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class PackLoader extends JavaPlugin implements Listener {

    /**
     * Legacy § colour codes; PackCommand reuses this prefix.
     */
    public static final String PREFIX = "§8[§bPackLoader§8] §7";

    /**
     * These collaborators are assigned in onEnable; the getters return null before then.
     */
    private ItemRegistry items;
    private GuiRegistry guis;
    private GuiManager guiManager;
    private BlockManager blockManager;
    private PackBuilder builder;
    /**
     * Null while the web server failed to start and after onDisable.
     */
    private PackServer server;

    /**
     * Written on the main thread after each build; volatile so a read from any thread sees the
     * latest swapped-in pack.
     */
    private volatile BuiltPack pack;
    /**
     * Public link returned by the last CDN publish, or null to serve from the built-in server.
     */
    private volatile String cdnUrl;

    /**
     * A name-based UUID from a fixed string, so every send uses the same pack id, across restarts
     * too.
     */
    private final UUID packId = UUID.nameUUIDFromBytes("packloader:server-pack".getBytes(StandardCharsets.UTF_8));
    /**
     * building is true while a build runs; queued records that another rebuild was requested
     * meanwhile.
     */
    private final AtomicBoolean building = new AtomicBoolean(false);
    private final AtomicBoolean queued = new AtomicBoolean(false);

    @Override
    public void onEnable() {
        // Writes config.yml only if it does not exist yet.
        saveDefaultConfig();
        // Runs before the registries are created, so a fresh install loads the example item and
        // GUI in the first build.
        installExamples();
        startMetrics();

        // The registries must exist before rebuild runs, since it calls items.load and guis.load
        // directly.
        items = new ItemRegistry(this);
        guis = new GuiRegistry(this);
        builder = new PackBuilder(this);
        guiManager = new GuiManager(this);
        blockManager = new BlockManager(this);

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(guiManager, this);
        getServer().getPluginManager().registerEvents(blockManager, this);

        PackCommand command = new PackCommand(this);
        // getCommand returns null when the command is not declared in plugin.yml; the command is
        // then left unregistered.
        PluginCommand pc = getCommand("packloader");
        if (pc != null) {
            pc.setExecutor(command);
            pc.setTabCompleter(command);
        }

        startServer();
        // Players who join before this first build finishes get nothing from onJoin, because
        // sendPack returns while pack is null.
        rebuild(null, false);
    }

    @Override
    public void onDisable() {
        if (server != null) {
            server.stop();
            // With the field cleared, later sendPack calls that find no CDN link return early.
            server = null;
        }
    }

    private void startMetrics() {
        // Metrics are on unless metrics.enabled is set to false.
        if (!getConfig().getBoolean("metrics.enabled", true)) {
            return;
        }
        try {
            // Both chart values are read once here, so the charts keep reporting the startup
            // settings after a reload.
            String cdnMode = getConfig().getString("cdn.mode", "none").toLowerCase(Locale.ROOT);
            String optimizer = getConfig().getBoolean("optimize.enabled", true) ? "enabled" : "disabled";

            Metrics metrics = new Metrics(this, 35402);
            metrics.addCustomChart(new SimplePie("cdn_mode", () -> cdnMode));
            metrics.addCustomChart(new SimplePie("optimizer", () -> optimizer));
        } catch (Throwable t) {
            getLogger().fine("Metrics unavailable: " + t.getMessage());
        }
    }

    private void startServer() {
        try {
            PackServer s = new PackServer(this);
            s.start();
            // The field is assigned only after start succeeds. A failed start leaves it null, and
            // sendPack, send and upload then treat the web server as absent.
            this.server = s;
            // The logged address is the configured bind address and port, not the port read back
            // from the running server.
            getLogger().info("Pack server listening on "
                    + getConfig().getString("http.bind-address", "0.0.0.0") + ":" + getConfig().getInt("http.port", 8163)
                    + " (make sure this TCP port is reachable by players).");
            // Without a public host, baseUrl falls back to the player's connection host, then the
            // server IP, then a guessed local address.
            if (getConfig().getString("http.public-host", "").isBlank()) {
                getLogger().warning("http.public-host is empty - set it to your server's public IP/domain for reliable downloads.");
            }
        } catch (Throwable t) {
            getLogger().log(Level.SEVERE, "Could not start the pack web server (port in use, or the JVM lacks the jdk.httpserver module): " + t.getMessage());
        }
    }

    /**
     * Rebuild the pack asynchronously, then publish it to the configured CDN (if any) and
     * swap it in on the main thread. When {@code resend} is true and the pack changed, all online
     * players are sent the new pack.
     */
    public void rebuild(CommandSender requester, boolean resend) {
        // compareAndSet lets only one caller start a build; others set queued, and the finally
        // block runs a single extra rebuild however many requests arrived, so three reloads during
        // one build produce one follow-up.
        if (!building.compareAndSet(false, true)) {
            queued.set(true);
            reply(requester, "A build is already running - another one is queued.");
            return;
        }
        // Config and registries are reloaded here on the main thread, before the worker task
        // starts.
        reloadConfig();
        items.load();
        guis.load();

        // Snapshot settings on the main thread for the async build.
        List<CustomItem> itemSnapshot = List.copyOf(items.all());
        PackBuilder.Settings settings = new PackBuilder.Settings(
                getPackNamespace(),
                getPackFormat(),
                TextUtil.color(getConfig().getString("resource-pack.description", "PackLoader resource pack")),
                getConfig().getBoolean("optimize.enabled", true),
                getConfig().getBoolean("optimize.strip-png-metadata", true),
                List.copyOf(guis.all()));
        // CDN settings are captured too, so publishing uses the config as it was when the build
        // started.
        CdnUploader.Settings cdn = CdnUploader.Settings.from(getConfig());

        reply(requester, "Building resource pack...");
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                long start = System.currentTimeMillis();
                BuiltPack built = builder.build(itemSnapshot, settings);
                String publicUrl = CdnUploader.publish(cdn, built, getLogger());
                // The timing covers both the build and the CDN publish.
                long took = System.currentTimeMillis() - start;
                // Stops if the plugin was disabled during the build, since tasks cannot be
                // scheduled for a disabled plugin.
                if (!isEnabled()) return;
                Bukkit.getScheduler().runTask(this, () -> {
                    // The swap runs on the main thread, so main-thread code such as sendPack never
                    // sees pack and cdnUrl from different builds.
                    BuiltPack old = pack;
                    pack = built;
                    cdnUrl = publicUrl;
                    // The first build always counts as changed; later ones only when the SHA-1
                    // bytes differ.
                    boolean changed = old == null || !Arrays.equals(old.sha1(), built.sha1());
                    String msg = "Pack ready: " + built.fileCount() + " files, " + (built.size() / 1024) + " KB"
                            + (built.savedBytes() > 0 ? " (optimizer saved " + (built.savedBytes() / 1024) + " KB)" : "")
                            + ", sha1 " + built.sha1Hex().substring(0, 8) + " (" + took + " ms)";
                    getLogger().info(msg);
                    reply(requester, msg);
                    // 250L keeps the arithmetic in long: 250 * 1024 * 1024 = 262,144,000 bytes.
                    if (built.size() > 250L * 1024 * 1024) {
                        getLogger().warning("The pack is larger than 250 MiB - Minecraft clients refuse server packs this big.");
                    }
                    // Players are resent only when the caller asked and the bytes differ, so an
                    // unchanged reload does not make clients download again.
                    if (resend && changed) {
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            sendPack(p);
                        }
                    }
                });
            } catch (Throwable t) {
                getLogger().log(Level.SEVERE, "Failed to build the resource pack", t);
                if (isEnabled()) {
                    // The failure message is posted to the main thread for the requester.
                    Bukkit.getScheduler().runTask(this, () -> reply(requester, "§cBuild failed: " + t.getMessage()));
                }
            } finally {
                // Runs after success and failure alike; building is cleared first, so the queued
                // rebuild's compareAndSet can succeed when it runs.
                building.set(false);
                if (queued.getAndSet(false) && isEnabled()) {
                    // The follow-up has no requester and resends to all players if the pack
                    // changed.
                    Bukkit.getScheduler().runTask(this, () -> rebuild(null, true));
                }
            }
        });
    }

    /** Called when a pack has been uploaded through the web upload page. */
    public void onUploaded(String fileName) {
        getLogger().info("Pack uploaded via web: " + fileName);
        if (isEnabled()) {
            // The rebuild is scheduled on the main thread because rebuild reloads config and
            // registries there, and it resends the pack to everyone if it changed.
            Bukkit.getScheduler().runTask(this, () -> rebuild(null, true));
        }
    }

    private void reply(CommandSender sender, String message) {
        // A null sender, as from onEnable or a queued rebuild, gets no message.
        if (sender != null) {
            sender.sendMessage(PREFIX + message);
        }
    }

    public void sendPack(Player player) {
        // The volatile field is read once into a local, so a concurrent swap cannot change the
        // pack between the null check and its use.
        BuiltPack bp = pack;
        if (bp == null) return;
        // Without a CDN link or a running server there is no URL to give, so nothing is sent.
        if (cdnUrl == null && server == null) return;
        String url = getPackUrl(player);
        boolean force = getConfig().getBoolean("send.force", false);
        String prompt = TextUtil.color(getConfig().getString("send.prompt", ""));
        // An empty prompt is passed as null, so no custom prompt text is sent.
        String promptArg = prompt.isEmpty() ? null : prompt;
        try {
            player.setResourcePack(packId, url, bp.sha1(), promptArg, force);
        } catch (NoSuchMethodError err) {
            // Fallback for servers without the UUID overload.
            player.setResourcePack(url, bp.sha1(), promptArg, force);
        }
    }

    /** The download URL: the CDN link if one is set, otherwise the built-in server's URL. */
    public String getPackUrl(Player viewer) {
        String cdn = cdnUrl;
        if (cdn != null) return cdn;
        BuiltPack bp = pack;
        // The ?h= hash query gives each new build a different URL; before any build the bare
        // /pack.zip path is returned.
        return baseUrl(viewer) + "/pack.zip" + (bp == null ? "" : "?h=" + bp.sha1Hex());
    }

    /** scheme://host[:port] for the pack server, derived from the config or the given player. */
    public String baseUrl(Player viewer) {
        String host = getConfig().getString("http.public-host", "").trim();
        boolean https = getConfig().getBoolean("http.public-https", false);
        int port = getConfig().getInt("http.public-port", 0);
        // A public-port of 0 or below means the port the web server actually listens on.
        if (port <= 0) {
            port = serverPort();
        }
        if (host.isEmpty() && viewer != null) {
            host = virtualHost(viewer);
        }
        if (host.isEmpty()) {
            host = Bukkit.getIp();
        }
        if (host == null || host.isEmpty() || host.equals("0.0.0.0")) {
            host = guessLocalAddress();
        }
        // An IPv6 address goes in brackets, so its colons are not read as the port.
        if (host.contains(":") && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        // Omit the port when it is the default for the scheme.
        boolean defaultPort = (!https && port == 80) || (https && port == 443);
        return (https ? "https://" : "http://") + host + (defaultPort ? "" : ":" + port);
    }

    /** The port the web server listens on, or http.port while it is not running. */
    private int serverPort() {
        return server != null ? server.port() : getConfig().getInt("http.port", 8163);
    }

    /** The host the player connected to, or an empty string if unavailable. */
    private static String virtualHost(Player p) {
        try {
            // Reflection keeps this working on servers whose Player has no getVirtualHost; any
            // failure, or a null host string, gives an empty string.
            Object o = p.getClass().getMethod("getVirtualHost").invoke(p);
            if (o instanceof InetSocketAddress addr && addr.getHostString() != null) {
                return addr.getHostString();
            }
        } catch (Throwable ignored) {
            // Not available on this server software version.
        }
        return "";
    }

    /** Best-effort local address, used when no host is otherwise known. */
    private static String guessLocalAddress() {
        // Connecting a UDP socket sends no packet; it only makes the OS pick the local interface
        // that routes to the external address, whose address is then read back.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName("8.8.8.8"), 53);
            String address = socket.getLocalAddress().getHostAddress();
            if (address != null && !address.equals("0.0.0.0")) {
                return address;
            }
        } catch (Exception ignored) {
        }
        // Loopback is the last resort, reachable only from the server's own machine.
        return "127.0.0.1";
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!getConfig().getBoolean("send.on-join", true)) {
            return;
        }
        // The delay is at least one tick even if the config gives 0 or a negative value; the
        // default is 20 ticks.
        long delay = Math.max(1, getConfig().getLong("send.delay-ticks", 20));
        Player p = event.getPlayer();
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The player may have left during the delay.
            if (p.isOnline()) {
                sendPack(p);
            }
        }, delay);
    }

    @EventHandler
    public void onPackStatus(PlayerResourcePackStatusEvent event) {
        String status = event.getStatus().name();
        // Statuses are compared by enum name, and every other status is ignored.
        if (status.equals("FAILED_DOWNLOAD") || status.equals("INVALID_URL")) {
            getLogger().warning(event.getPlayer().getName() + " could not download the pack (" + status
                    + "). Check that the URL is reachable from the player's network"
                    + (cdnUrl == null ? " and TCP port " + serverPort() + " is open" : "")
                    + ". URL: " + getPackUrl(event.getPlayer()));
        }
    }

    public String getPackNamespace() {
        // Lowercases, then strips every character outside a-z, 0-9, underscore, dot and hyphen:
        // 'My Pack!' becomes 'mypack', and a name with no valid characters falls back to
        // packloader.
        String ns = getConfig().getString("resource-pack.namespace", "packloader").toLowerCase(Locale.ROOT);
        ns = ns.replaceAll("[^a-z0-9_.-]", "");
        return ns.isEmpty() ? "packloader" : ns;
    }

    public int getPackFormat() {
        int configured = getConfig().getInt("resource-pack.pack-format", 0);
        // A positive configured value overrides the version table.
        if (configured > 0) {
            return configured;
        }
        // Keeps the part before the first hyphen of the Bukkit version, so '1.21.4-R0.1-SNAPSHOT'
        // gives '1.21.4' and format 46; any version not listed, older or newer, gets 75.
        String version = Bukkit.getBukkitVersion().split("-")[0];
        return switch (version) {
            case "1.21", "1.21.1" -> 34;
            case "1.21.2", "1.21.3" -> 42;
            case "1.21.4" -> 46;
            case "1.21.5" -> 55;
            case "1.21.6" -> 63;
            case "1.21.7", "1.21.8" -> 64;
            case "1.21.9", "1.21.10" -> 69;
            default -> 75;
        };
    }

    /** Copy the bundled example pack, items and GUI if the packs folder does not exist yet. */
    private void installExamples() {
        Path data = getDataFolder().toPath();
        // Only the packs folder is checked: deleting packs reinstalls all five files and
        // overwrites the example item and GUI, while deleting just items/example.yml does not
        // restore it.
        if (Files.exists(data.resolve("packs"))) {
            return;
        }
        copyResource("example/packs/example/assets/packloader/textures/item/ruby.png",
                data.resolve("packs/example/assets/packloader/textures/item/ruby.png"));
        copyResource("example/packs/example/assets/packloader/textures/gui/example_menu.png",
                data.resolve("packs/example/assets/packloader/textures/gui/example_menu.png"));
        copyResource("example/packs/example/assets/packloader/models/item/ruby_crystal.json",
                data.resolve("packs/example/assets/packloader/models/item/ruby_crystal.json"));
        copyResource("example/items/example.yml", data.resolve("items/example.yml"));
        copyResource("example/guis/example.yml", data.resolve("guis/example.yml"));
    }

    private void copyResource(String resource, Path target) {
        try (InputStream in = getResource(resource)) {
            // A resource missing from the plugin jar is skipped without a warning.
            if (in == null) {
                return;
            }
            // Parent directories are created first because Files.copy does not create them.
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            getLogger().warning("Could not install example file " + resource + ": " + ex.getMessage());
        }
    }

    public ItemRegistry getItems() {
        return items;
    }

    public GuiRegistry getGuis() {
        return guis;
    }

    public GuiManager getGuiManager() {
        return guiManager;
    }

    public PackServer getPackServer() {
        return server;
    }

    public BuiltPack getPack() {
        return pack;
    }

    public boolean usingCdn() {
        // Stays false until a build's publish returns a link, even if a CDN is configured.
        return cdnUrl != null;
    }
}
