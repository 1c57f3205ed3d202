// Stand-in for Paper's AsyncScheduler: not Paper. Runs repeating tasks on their real period off the console thread,
// and keeps them so that a test can run them at once.
package io.papermc.paper.threadedregions.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class AsyncScheduler {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "async-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final List<ScheduledTask> tasks = new CopyOnWriteArrayList<>();

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                        TimeUnit unit) {
        ScheduledTask scheduled = new ScheduledTask(plugin, task);
        scheduled.future = executor.scheduleAtFixedRate(scheduled::run, initialDelay, period, unit);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Runs every scheduled task once now. */
    public void runAll() {
        tasks.forEach(ScheduledTask::run);
    }

    public List<ScheduledTask> getTasks() {
        return List.copyOf(tasks);
    }

    public void cancelTasks(Plugin plugin) {
        for (ScheduledTask task : tasks) {
            if (task.getOwningPlugin() == plugin) {
                task.cancel();
                tasks.remove(task);
            }
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
