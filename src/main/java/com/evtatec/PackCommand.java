/*
 * Handles the packloader admin command and its tab completion. onCommand checks the
 * packloader.admin permission, then dispatches on the first argument, case-insensitively, to a
 * private handler per subcommand, and prints help for a missing or unknown one. Handlers reach
 * shared state only through the PackLoader instance (built pack, web server, item and GUI
 * registries, GUI manager) and reply to the sender with the plugin prefix. diag writes its report
 * on a worker thread and posts the result back to the main thread. onTabComplete repeats the
 * permission check and suggests subcommands, player names, item ids or GUI ids depending on
 * argument position.
 */
package com.evtatec;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class PackCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared chat prefix, so command replies match the plugin's own log-style messages.
     */
    private static final String P = PackLoader.PREFIX;

    /**
     * Names offered for the first tab-completion argument; keep them in step with the switch in
     * onCommand, since a name here without a case there only prints help.
     */
    private static final List<String> SUBS = List.of("reload", "send", "give", "list", "url", "upload", "info", "gui", "browser", "diag");

    private final PackLoader plugin;

    public PackCommand(PackLoader plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Every subcommand, including help, needs the admin permission; returning true even when
        // refused stops Bukkit from printing the command's usage text.
        if (!sender.hasPermission("packloader.admin")) {
            sender.sendMessage(P + "§cYou do not have permission.");
            return true;
        }
        if (args.length == 0) {
            help(sender, label);
            return true;
        }
        // Locale.ROOT keeps the lowercasing independent of the server locale, so for example
        // 'RELOAD' still matches 'reload' under a Turkish locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // true asks rebuild to resend the pack to online players if its SHA-1 changed.
            case "reload" -> plugin.rebuild(sender, true);
            case "send" -> send(sender, args);
            case "give" -> give(sender, args);
            case "list" -> list(sender);
            case "url" -> url(sender);
            case "upload" -> upload(sender);
            case "info" -> info(sender);
            case "gui" -> gui(sender, args);
            case "browser" -> browser(sender);
            case "diag" -> diag(sender);
            default -> help(sender, label);
        }
        return true;
    }

    private void help(CommandSender sender, String label) {
        sender.sendMessage(P + "Commands:");
        sender.sendMessage("§b/" + label + " reload §7- rebuild the pack and resend it");
        sender.sendMessage("§b/" + label + " send [player|all] §7- send the pack");
        sender.sendMessage("§b/" + label + " give <player> <item> [amount] §7- give a custom item");
        sender.sendMessage("§b/" + label + " list §7- list custom items");
        sender.sendMessage("§b/" + label + " upload §7- temporary web page to upload a pack .zip");
        sender.sendMessage("§b/" + label + " url §7- show the download URL");
        sender.sendMessage("§b/" + label + " info §7- pack information");
        sender.sendMessage("§b/" + label + " gui <id> [player] §7- open a custom GUI");
        sender.sendMessage("§b/" + label + " browser §7- browse and take custom items");
        sender.sendMessage("§b/" + label + " diag §7- write a diagnostic report");
    }

    private void send(CommandSender sender, String[] args) {
        if (plugin.getPack() == null) {
            sender.sendMessage(P + "The pack is not built yet.");
            return;
        }
        // Without a running web server or a CDN, sendPack does nothing either.
        if (plugin.getPackServer() == null && !plugin.usingCdn()) {
            sender.sendMessage(P + "§cThe web server is not running and no CDN is set.");
            return;
        }
        // 'all' is checked before any player lookup, so with this form a player named all cannot
        // be targeted on their own.
        if (args.length >= 2 && args[1].equalsIgnoreCase("all")) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                plugin.sendPack(p);
            }
            sender.sendMessage(P + "Pack sent to all players.");
            return;
        }
        // With no name argument the sender targets themselves; from the console that gives null
        // and the usage message.
        Player target = args.length >= 2
                ? Bukkit.getPlayerExact(args[1])
                : (sender instanceof Player p ? p : null);
        if (target == null) {
            sender.sendMessage(P + "§cPlayer not found. Usage: /packloader send [player|all]");
            return;
        }
        plugin.sendPack(target);
        sender.sendMessage(P + "Pack sent to " + target.getName() + ".");
    }

    private void give(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(P + "§cUsage: /packloader give <player> <item> [amount]");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(P + "§cPlayer not found.");
            return;
        }
        int amount = 1;
        if (args.length >= 4) {
            try {
                // Clamps to 1..2304, a full 36-slot inventory of 64-stacks: 0 or -5 become 1 and
                // 5000 becomes 2304. A value too large for an int, such as 99999999999, fails
                // parseInt and is rejected as not a number.
                amount = Math.max(1, Math.min(36 * 64, Integer.parseInt(args[3])));
            } catch (NumberFormatException ex) {
                sender.sendMessage(P + "§cAmount must be a number.");
                return;
            }
        }
        // create returns null for an unknown id, which the next check turns into an error message.
        ItemStack stack = plugin.getItems().create(args[2], amount);
        if (stack == null) {
            sender.sendMessage(P + "§cUnknown item '" + args[2] + "'. Use /packloader list.");
            return;
        }
        // addItem returns the stacks that did not fit; each one is dropped at the player's
        // location so nothing is lost.
        Map<Integer, ItemStack> leftover = target.getInventory().addItem(stack);
        for (ItemStack rest : leftover.values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), rest);
        }
        // The reported amount is the requested total, even when part of it was dropped on the
        // ground.
        sender.sendMessage(P + "Gave " + amount + "x " + args[2].toLowerCase(Locale.ROOT) + " to " + target.getName() + ".");
    }

    private void list(CommandSender sender) {
        Collection<String> ids = plugin.getItems().ids();
        if (ids.isEmpty()) {
            sender.sendMessage(P + "No custom items. Add .yml files to plugins/PackLoader/items/.");
            return;
        }
        sender.sendMessage(P + "Items (" + ids.size() + "): §f" + String.join("§7, §f", ids));
    }

    private void url(CommandSender sender) {
        // A console sender passes null, so the URL host comes from config or the server address
        // instead of a player's connection.
        Player viewer = sender instanceof Player p ? p : null;
        sender.sendMessage(P + "Pack URL: §f" + plugin.getPackUrl(viewer));
    }

    private void upload(CommandSender sender) {
        PackServer server = plugin.getPackServer();
        // Uploads count as enabled when upload.enabled is absent from the config.
        if (server == null || !plugin.getConfig().getBoolean("upload.enabled", true)) {
            sender.sendMessage(P + "§cUploads are disabled or the web server is not running.");
            return;
        }
        Player viewer = sender instanceof Player p ? p : null;
        String base = plugin.baseUrl(viewer);
        // Each call creates a new token; both the browser page and the curl upload carry it in the
        // path.
        String token = server.createUploadToken();
        // The minutes value is read here only for the message text.
        long minutes = plugin.getConfig().getLong("upload.token-expire-minutes", 15);
        sender.sendMessage(P + "Open this page in your browser (valid " + minutes + " min):");
        sender.sendMessage("§f" + base + "/upload/" + token);
        sender.sendMessage("§7Or from a terminal: §fcurl -T mypack.zip " + base + "/upload/" + token + "/mypack.zip");
    }

    private void info(CommandSender sender) {
        BuiltPack bp = plugin.getPack();
        if (bp == null) {
            sender.sendMessage(P + "The pack is not built yet.");
            return;
        }
        // Size uses integer division, so a pack under 1024 bytes shows 0 KB.
        sender.sendMessage(P + "Files: §f" + bp.fileCount() + "§7  Size: §f" + (bp.size() / 1024) + " KB"
                + "§7  Items: §f" + plugin.getItems().ids().size());
        sender.sendMessage(P + "SHA-1: §f" + bp.sha1Hex());
    }

    private void gui(CommandSender sender, String[] args) {
        if (args.length < 2) {
            // Without an id, the usage line lists the known GUI ids.
            sender.sendMessage(P + "§cUsage: /packloader gui <id> [player]. GUIs: §f"
                    + String.join(", ", plugin.getGuis().ids()));
            return;
        }
        GuiDef def = plugin.getGuis().get(args[1]);
        if (def == null) {
            sender.sendMessage(P + "§cUnknown GUI '" + args[1] + "'.");
            return;
        }
        // Same target rule as send: a named player, or the sender themselves if they are a player.
        Player target = args.length >= 3
                ? Bukkit.getPlayerExact(args[2])
                : (sender instanceof Player p ? p : null);
        if (target == null) {
            sender.sendMessage(P + "§cPlayer not found. Usage: /packloader gui <id> <player>");
            return;
        }
        plugin.getGuiManager().open(target, def);
    }

    private void browser(CommandSender sender) {
        if (sender instanceof Player p) {
            // Opens the browser at page index 0.
            plugin.getGuiManager().openBrowser(p, 0);
        } else {
            sender.sendMessage(P + "§cOnly players can open the browser.");
        }
    }

    private void diag(CommandSender sender) {
        sender.sendMessage(P + "Collecting diagnostics...");
        // The report is written on a worker thread; both outcomes are posted back with runTask so
        // the sender is messaged on the main thread, where Bukkit API calls belong.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Path file = Diagnostics.write(plugin);
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(P + "Report saved: §f"
                        + file.toString().replace('\\', '/')
                        + "§7 - send this file when asking for support."));
            } catch (Exception ex) {
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(P + "§cFailed: " + ex.getMessage()));
            }
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Without permission nothing is suggested, not even the subcommand names.
        if (!sender.hasPermission("packloader.admin")) {
            return List.of();
        }
        if (args.length == 1) {
            return filter(SUBS, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // The second argument of send and give is a player name; only send also offers all.
        if (args.length == 2 && (sub.equals("send") || sub.equals("give"))) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                names.add(p.getName());
            }
            if (sub.equals("send")) {
                names.add("all");
            }
            return filter(names, args[1]);
        }
        // The third argument of give is an item id from the registry.
        if (args.length == 3 && sub.equals("give")) {
            return filter(plugin.getItems().ids(), args[2]);
        }
        if (args.length == 2 && sub.equals("gui")) {
            return filter(plugin.getGuis().ids(), args[1]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps the options' original casing and order; an empty
     * prefix returns every option.
     */
    private static List<String> filter(Collection<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(o);
            }
        }
        return out;
    }
}
