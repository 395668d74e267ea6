// Stand-in for Paper's PluginCommand: a command from a plugin.yml, run by the executor the plug-in sets.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin owner) {
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Gives false here; Bukkit throws for a disabled plugin and falls back to the plugin
        // itself as executor.
        if (executor == null || !owner.isEnabled()) return false;
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> complete(CommandSender sender, String alias, String[] args) {
        List<String> out = completer == null || !owner.isEnabled() ? null : completer.onTabComplete(sender, this, alias, args);
        return out == null ? List.of() : out;
    }
}
