// Stand-in for Bukkit's PluginManager: not Paper. Holds the plug-ins and their event listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Listener, Plugin> listeners = new ConcurrentHashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    /** As a server does: a plug-in whose onEnable throws is disabled again. */
    public void enablePlugin(Plugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError e) {
            server.getLogger().severe("Error enabling " + plugin.getName() + ": " + e);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then cancels the plug-in's tasks and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            plugin.setEnabled(false);
            server.getAsyncScheduler().cancelTasks(plugin);
            listeners.values().removeIf(owner -> owner == plugin);
        }
    }

    public void disablePlugins() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            disablePlugin(all.get(i));
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit refuses registration for a plug-in that is not enabled. This stub accepts it.
        listeners.put(listener, plugin);
    }

    public void unregisterEvents(Listener listener) {
        listeners.remove(listener);
    }

    /** Hands the event to each @EventHandler method of an enabled plug-in's listeners that takes it. */
    public void callEvent(Object event) {
        // Bukkit calls handlers in EventPriority order. Here they follow the ConcurrentHashMap's
        // iteration order, which is unspecified.
        listeners.forEach((listener, plugin) -> {
            // Only public methods are scanned. Bukkit also calls non-public @EventHandler methods
            // declared in the listener's own class.
            for (Method method : listener.getClass().getMethods()) {
                if (plugin.isEnabled() && method.isAnnotationPresent(EventHandler.class)
                        && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        server.getLogger().severe("Could not pass " + event.getClass().getSimpleName()
                                + " to " + plugin.getName() + ": " + (e.getCause() == null ? e : e.getCause()));
                    }
                }
            }
        });
    }
}
