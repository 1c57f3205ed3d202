// Stand-in for Paper's ScheduledTask: not Paper. A task of a plug-in, run by the stand-in schedulers.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class ScheduledTask {

    private final Plugin plugin;
    private final Consumer<ScheduledTask> task;
    Future<?> future;

    ScheduledTask(Plugin plugin, Consumer<ScheduledTask> task) {
        this.plugin = plugin;
        this.task = task;
    }

    public Plugin getOwningPlugin() {
        return plugin;
    }

    /** An exception is logged, as a server does, and the task keeps its schedule. */
    void run() {
        try {
            task.accept(this);
        } catch (RuntimeException e) {
            Bukkit.getLogger().severe("Task of " + plugin.getName() + " failed: " + e);
        }
    }

    /**
     * Returns nothing, unlike Paper, which returns a CancelledState.
     */
    public void cancel() {
        if (future != null) {
            future.cancel(false);
        }
    }
}
