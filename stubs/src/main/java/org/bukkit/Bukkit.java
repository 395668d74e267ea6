// Stand-in for Paper's Bukkit facade: the static members PackLoader and bStats call, answered by the stand-in Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /** The stand-in replaces the server each time one is made, so tests can start several in turn. */
    static void setServer(Server s) {
        server = s;
    }

    public static Server getServer() {
        return server;
    }

    public static String getName() {
        return "Paper stand-in";
    }

    public static String getVersion() {
        return "stand-in (MC: 1.21.4)";
    }

    public static String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public static boolean getOnlineMode() {
        return false;
    }

    /** The server-ip setting, which the stand-in leaves empty: it listens on every address. */
    public static String getIp() {
        return "";
    }

    public static BukkitScheduler getScheduler() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(server.players.values());
    }

    public static Player getPlayerExact(String name) {
        return server.players.get(name.toLowerCase());
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.console;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatch(sender, commandLine);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    /** Paper's overload: the title is shown as its text, with glyphs as \\uXXXX inside their font's key. */
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, render(title));
    }

    private static String render(Component c) {
        StringBuilder sb = new StringBuilder();
        String font = c.style().font() == null ? null : c.style().font().asString();
        if (font != null) sb.append('<').append(font).append('>');
        if (c instanceof TextComponent t) {
            t.content().chars().forEach(ch -> sb.append(ch < 0xE000 ? String.valueOf((char) ch) : String.format("\\u%04X", ch)));
        }
        c.children().forEach(child -> sb.append(render(child)));
        if (font != null) sb.append("</").append(font).append('>');
        return sb.toString();
    }
}
