/*
 * Each run takes one sample through the plugin's ping guard; the task keeps no state of its own.
 */
package dev.quatano.tasks;

import dev.quatano.Quatano;

import org.bukkit.scheduler.BukkitRunnable;

public class PingSampleTask extends BukkitRunnable {

    private final Quatano plugin;

    public PingSampleTask(Quatano plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        plugin.getPingGuard().sample();
    }
}
