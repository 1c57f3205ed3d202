// Stand-in for Bukkit's PluginCommand: not Paper. A command declared in a plug-in's plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin plugin;
    private final String permission;
    private TabExecutor executor;
    private TabExecutor completer;

    public PluginCommand(Plugin plugin, String permission) {
        this.plugin = plugin;
        this.permission = permission;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabExecutor completer) {
        this.completer = completer;
    }

    /** Runs the command when the sender holds its permission from plugin.yml. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("You do not have permission to use this command.");
        } else if (executor != null) {
            executor.onCommand(sender, this, label, args);
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        // With no completer set, Bukkit asks the executor and then lists player names. This stub
        // gives an empty list.
        return completer == null ? List.of() : completer.onTabComplete(sender, this, label, args);
    }
}
