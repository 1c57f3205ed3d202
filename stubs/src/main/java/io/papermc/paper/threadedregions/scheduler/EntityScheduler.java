// Stand-in for Paper's EntityScheduler: not Paper. Runs a task at once while its player is online, else the retired
// callback.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {

    private final Player player;

    public EntityScheduler(Player player) {
        this.player = player;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (!player.isOnline()) {
            if (retired != null) {
                retired.run();
            }
            return null;
        }
        ScheduledTask scheduled = new ScheduledTask(plugin, task);
        scheduled.run();
        return scheduled;
    }
}
