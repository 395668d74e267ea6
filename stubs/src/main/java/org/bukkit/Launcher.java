// Stand-in launcher for the Paper stand-in server: loads plugins/*.jar, then reads console lines, some of which act
// for a player (see README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** {@code java -jar paper-stand-in-<version>-server.jar [folder]}: runs a server in the folder until "stop". */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : ".");
        Server server = new Server(folder, System.out::println);
        File[] jars = folder.resolve("plugins").toFile().listFiles(f -> f.getName().endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                server.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Launcher.class.getClassLoader()));
            }
        }
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line on the tick thread: a verb that acts for a player, or a console command. */
    static void run(Server server, String line) {
        String[] a = line.split(" +");
        String[] three = line.split(" +", 3);
        String rest = three.length > 2 ? three[2] : "";
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(server, a[1], a.length > 2 && a[2].equals("op"));
                case "quit" -> {
                    Player p = player(server, a[1]);
                    // No PlayerQuitEvent is called before the player is removed, unlike Paper,
                    // which calls one whenever a player leaves.
                    p.remove();
                    server.players.remove(p.getName().toLowerCase());
                    server.print(p.getName() + " left the game");
                }
                case "as" -> server.dispatch(player(server, a[1]), rest);
                case "tab" -> {
                    Player p = a.length > 2 ? server.players.get(a[1].toLowerCase()) : null;
                    CommandSender sender = p != null ? p : server.console;
                    List<String> options = server.complete(sender, p != null ? rest : line.substring(4));
                    server.print("[tab] " + String.join(", ", options));
                }
                case "gamemode" -> player(server, a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                case "sneak" -> player(server, a[1]).setSneaking(a[2].equals("on"));
                case "face" -> player(server, a[1]).setRotation(Float.parseFloat(a[2]), 0);
                case "click" -> click(server, player(server, a[1]), Integer.parseInt(a[2]), a.length > 3 && a[3].equals("shift"));
                case "drag" -> drag(server, player(server, a[1]), Arrays.copyOfRange(a, 2, a.length));
                case "use", "hit" -> {
                    Player p = player(server, a[1]);
                    // The hand item is always slot 0, unlike Paper, where the main hand is the
                    // player's selected hotbar slot.
                    ItemStack hand = p.getInventory().getItem(0);
                    boolean use = a[0].equalsIgnoreCase("use");
                    call(server, new PlayerInteractEvent(p, use ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK, hand,
                            block(server, a, 2), use ? BlockFace.valueOf(a[5].toUpperCase(Locale.ROOT)) : BlockFace.UP, EquipmentSlot.HAND));
                }
                case "break" -> {
                    Block b = block(server, a, 2);
                    if (!call(server, new BlockBreakEvent(b, player(server, a[1]))).isCancelled()) {
                        // The block becomes air and nothing drops, unlike Paper, which drops the
                        // block's items in survival unless a listener turns drops off.
                        b.setType(Material.AIR);
                    }
                }
                case "setblock" -> block(server, a, 1).setType(Material.valueOf(a[4].toUpperCase(Locale.ROOT)), false);
                case "load" -> {
                    Block b = block(server, a, 1);
                    List<Entity> chunk = server.world.entities.stream()
                            .filter(e -> !(e instanceof Player) && e.getLocation().getBlockX() >> 4 == b.getX() >> 4
                                    && e.getLocation().getBlockZ() >> 4 == b.getZ() >> 4)
                            .toList();
                    call(server, new EntitiesLoadEvent(chunk));
                }
                case "pack" -> call(server, new PlayerResourcePackStatusEvent(player(server, a[1]),
                        PlayerResourcePackStatusEvent.Status.valueOf(a[2].toUpperCase(Locale.ROOT))));
                case "inv" -> {
                    Player p = player(server, a[1]);
                    server.print("[" + p.getName() + "] inventory:");
                    server.printSlots(p.getInventory());
                }
                case "look" -> {
                    Block b = block(server, a, 1);
                    server.print("block " + b.getX() + " " + b.getY() + " " + b.getZ() + ": " + b.getType());
                    for (Entity e : server.world.entities) {
                        Location l = e.getLocation();
                        if (e instanceof ItemDisplay && l.getBlockX() == b.getX() && l.getBlockY() == b.getY() && l.getBlockZ() == b.getZ()) {
                            server.print("  " + e);
                        }
                    }
                }
                default -> server.dispatch(server.console, line);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            server.print("Bad console line '" + line + "': " + ex.getMessage());
        }
    }

    private static void join(Server server, String name, boolean op) {
        Player p = new Player(server, server.world, name, op);
        server.players.put(name.toLowerCase(), p);
        server.print(name + " joined the game");
        call(server, new PlayerJoinEvent(p));
    }

    private static Player player(Server server, String name) {
        Player p = server.players.get(name.toLowerCase());
        if (p == null) throw new IllegalArgumentException("no player " + name + " is online");
        return p;
    }

    private static Block block(Server server, String[] a, int from) {
        return server.world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static <E extends Event> E call(Server server, E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** A click on a raw slot of the open view; when no listener cancels it, the stack moves to the other side. */
    private static void click(Server server, Player p, int raw, boolean shift) {
        Inventory top = top(p);
        Inventory clicked = side(p, top, raw);
        int slot = slot(top, raw);
        if (call(server, new InventoryClickEvent(p, top, clicked, slot, shift)).isCancelled()) return;
        // Any click, shifted or not, moves the whole stack to the other inventory; in Paper only a
        // shift-click does that, while a plain click picks the stack up onto the cursor.
        ItemStack item = clicked.getItem(slot);
        if (item == null) return;
        clicked.setItem(slot, null);
        for (ItemStack rest : (clicked == top ? p.getInventory() : top).addItem(item).values()) {
            clicked.setItem(slot, rest);
        }
    }

    /** A drag of the main-hand stack over raw slots, one item each, when no listener cancels it. */
    private static void drag(Server server, Player p, String[] slots) {
        Inventory top = top(p);
        Set<Integer> raw = new HashSet<>();
        for (String s : slots) raw.add(Integer.parseInt(s));
        if (call(server, new InventoryDragEvent(p, top, raw)).isCancelled()) return;
        // The dragged stack is main-hand slot 0, not the cursor as in Paper, and each raw slot
        // gets one item, replacing whatever it held.
        ItemStack hand = p.getInventory().getItem(0);
        for (int r : raw) {
            if (hand == null || hand.getAmount() == 0) break;
            ItemStack one = hand.clone();
            one.setAmount(1);
            hand.setAmount(hand.getAmount() - 1);
            side(p, top, r).setItem(slot(top, r), one);
        }
        p.getInventory().setItem(0, hand == null || hand.getAmount() == 0 ? null : hand);
    }

    private static Inventory top(Player p) {
        Inventory top = p.getOpenInventory();
        if (top == null) throw new IllegalArgumentException(p.getName() + " has no inventory open");
        return top;
    }

    /** Raw slots below the top inventory's size are its own, the others the player's. */
    private static Inventory side(Player p, Inventory top, int raw) {
        return raw < top.getSize() ? top : p.getInventory();
    }

    private static int slot(Inventory top, int raw) {
        return raw < top.getSize() ? raw : raw - top.getSize();
    }
}
