// Stand-in for a Paper 1.21.4 server (no Minecraft server can be had here): one world, players, plug-ins,
// commands, a tick loop and a scheduler, enough for a plug-in to run.
package org.bukkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * The server and its scheduler. One tick is 50 ms; {@link #console} lines and {@code runTask} tasks run on the
 * tick thread in the order they are due, {@code runTaskAsynchronously} on a worker thread.
 */
public class Server implements BukkitScheduler {

    private record Task(long tick, long seq, Runnable run) {}

    private final Path folder;
    private final Consumer<String> out;
    final World world = new World(this);
    final Map<String, Player> players = new LinkedHashMap<>();
    final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>((a, b) -> a.tick != b.tick
            ? Long.compare(a.tick, b.tick) : Long.compare(a.seq, b.seq));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async worker");
        t.setDaemon(true);
        return t;
    });
    private long tick;
    private long seq;
    private volatile boolean running;

    /** A server in {@code folder}; every line it prints goes to {@code out}. */
    public Server(Path folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Loads the plug-in whose {@code plugin.yml} the class loader holds; its data folder is plugins/<name>/. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml");
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile desc = new PluginDescriptionFile(yml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(desc.main(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, desc, folder.resolve("plugins").resolve(desc.getName()).toFile());
        for (String name : desc.commands().keySet()) {
            commands.put(name.toLowerCase(), new PluginCommand(plugin));
        }
        pluginManager.plugins.add(plugin);
        return plugin;
    }

    /** Starts the tick loop and enables every loaded plug-in on it; returns once they are enabled. */
    public void start() {
        running = true;
        new Thread(this::loop, "Server thread").start();
        schedule(1, () -> {
            for (Plugin p : pluginManager.getPlugins()) {
                log("INFO", "Server", "Enabling " + p.getName() + " v" + p.getDescription().getVersion());
                try {
                    ((JavaPlugin) p).setEnabled(true);
                } catch (Throwable t) {
                    log("SEVERE", "Server", "Error enabling " + p.getName() + ": " + t);
                }
            }
            log("INFO", "Server", "Done");
        }).join();
    }

    /** Disables the plug-ins on the tick thread, then ends the loop. */
    public void stop() {
        if (!running) return;
        schedule(1, () -> {
            List<Plugin> list = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
            Collections.reverse(list);
            for (Plugin p : list) {
                log("INFO", "Server", "Disabling " + p.getName() + " v" + p.getDescription().getVersion());
                ((JavaPlugin) p).setEnabled(false);
            }
            running = false;
        }).join();
        async.shutdownNow();
    }

    /** Runs a console line (a verb of {@link Launcher} or a command) on the next tick. */
    public CompletableFuture<Void> console(String line) {
        return schedule(1, () -> Launcher.run(this, line));
    }

    private void loop() {
        while (running) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            List<Runnable> due = new ArrayList<>();
            synchronized (this) {
                tick++;
                while (!tasks.isEmpty() && tasks.peek().tick <= tick) {
                    due.add(tasks.poll().run);
                }
            }
            for (Runnable r : due) {
                r.run();
            }
        }
    }

    private synchronized CompletableFuture<Void> schedule(long delay, Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        tasks.add(new Task(tick + Math.max(1, delay), seq++, () -> {
            try {
                task.run();
            } catch (Throwable t) {
                log("SEVERE", "Server", "Task failed: " + trace(t));
            } finally {
                done.complete(null);
            }
        }));
        return done;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        schedule(1, task);
        return new BukkitTask();
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        schedule(delay, task);
        return new BukkitTask();
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                log("SEVERE", "Server", "Async task failed: " + trace(t));
            }
        });
        return new BukkitTask();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Runs a command line as the sender; an unknown command gets the vanilla answer. */
    boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" +");
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** The completions for a partly typed line; the word after the last space is the one being completed. */
    List<String> complete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        return cmd == null || parts.length < 2 ? List.of() : cmd.complete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Prints a line: a log line, a chat message, an inventory. */
    public void print(String line) {
        out.accept(line);
    }

    /** One line per filled slot. */
    public void printSlots(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) != null) print("  " + i + ": " + inventory.getItem(i));
        }
    }

    public void log(String level, String source, String message) {
        print("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + level + "] [" + source + "] " + message);
    }

    public static String trace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString().stripTrailing();
    }
}
