// Stand-in for the server API: runs the due tasks on each tick; tasks may schedule or cancel
// tasks while they run.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private long currentTick;

    void schedule(BukkitRunnable task, long delay) {
        task.nextRun = currentTick + Math.max(delay, 1);
        tasks.add(task);
    }

    /** Runs the task once on the next tick. */
    public void runTask(JavaPlugin plugin, Runnable task) {
        new BukkitRunnable() {
            public void run() {
                cancel();
                task.run();
            }
        }.runTaskTimer(plugin, 1, 1);
    }

    public void cancelTasks(JavaPlugin plugin) {
        for (BukkitRunnable task : tasks) {
            if (task.plugin == plugin) task.cancel();
        }
    }

    public void tick() {
        currentTick++;
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.nextRun <= currentTick) {
                task.nextRun += task.period;
                task.run();
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
