/*
 * Each run calls checkAndOptimize on the plugin's memory manager; the task keeps no state of its
 * own.
 */
package dev.quatano.tasks;

import dev.quatano.Quatano;

import org.bukkit.scheduler.BukkitRunnable;

public class MemoryCheckTask extends BukkitRunnable {

    private final Quatano plugin;

    public MemoryCheckTask(Quatano plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        plugin.getMemoryManager().checkAndOptimize();
    }
}
