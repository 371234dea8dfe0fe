/*
 * Each run calls the world freeze manager's evaluate, which applies a batch of queued AI jobs and
 * freezes or unfreezes worlds.
 */
package dev.quatano.tasks;

import dev.quatano.Quatano;

import org.bukkit.scheduler.BukkitRunnable;

public class WorldFreezeTask extends BukkitRunnable {

    private final Quatano plugin;

    public WorldFreezeTask(Quatano plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        plugin.getWorldFreezeManager().evaluate();
    }
}
