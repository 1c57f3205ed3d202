// Stand-in for Bukkit's static server access (org.bukkit.Bukkit): not Paper. It answers from the stand-in Server.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        // Bukkit refuses to replace a server that is already set. This stub replaces it on every
        // call.
        Bukkit.server = server;
    }

    public static Logger getLogger() {
        return server == null ? Logger.getLogger("Minecraft") : server.getLogger();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
