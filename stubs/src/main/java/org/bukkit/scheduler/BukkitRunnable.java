// Stand-in for the server API: a task that the server's scheduler runs on its ticks.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    JavaPlugin plugin;
    long nextRun;
    long period;
    boolean cancelled;

    /** The first run comes delay ticks from now (at least one), then one every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.plugin = plugin;
        this.period = Math.max(period, 1);
        Bukkit.getServer().getScheduler().schedule(this, delay);
    }

    public void cancel() { cancelled = true; }
}
