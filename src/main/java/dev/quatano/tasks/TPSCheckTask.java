/*
 * Each run calls evaluate on the plugin's TPS monitor; the task keeps no state of its own.
 */
package dev.quatano.tasks;

import dev.quatano.Quatano;

import org.bukkit.scheduler.BukkitRunnable;

public class TPSCheckTask extends BukkitRunnable {

    private final Quatano plugin;

    public TPSCheckTask(Quatano plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        plugin.getTpsMonitor().evaluate();
    }
}
