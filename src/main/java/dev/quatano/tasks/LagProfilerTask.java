package dev.quatano.tasks;

import dev.quatano.Quatano;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Ticks the Lag Spike Profiler and takes a chunk snapshot every
 * {@code snapshotEvery} runs (disabled when set to -1).
 */
public class LagProfilerTask extends BukkitRunnable {

    private final Quatano plugin;
    private int snapshotCounter = 0;
    private final int snapshotEvery;

    public LagProfilerTask(Quatano plugin) {
        this.plugin         = plugin;
        // The task runs every tick, so the counter counts ticks.
        this.snapshotEvery  = plugin.getConfig().getInt("lag-spike-profiler.chunk-snapshot-interval-ticks", 100);
    }

    @Override
    public void run() {
        plugin.getLagSpikeProfiler().tick();

        snapshotCounter++;
        // Only -1 disables snapshots; 0 or any other negative value snapshots on every run.
        if (snapshotEvery != -1 && snapshotCounter >= snapshotEvery) {
            snapshotCounter = 0;
            plugin.getLagSpikeProfiler().snapshotChunks();
        }
    }
}
