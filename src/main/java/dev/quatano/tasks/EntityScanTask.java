/*
 * Each run does two passes in a fixed order: the entity manager culls excess entities, then the
 * chunk manager unloads stale chunks.
 */
package dev.quatano.tasks;

import dev.quatano.Quatano;
import dev.quatano.utils.Logger;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodically scans all worlds to enforce entity density limits
 * and to trigger stale-chunk unloading.
 */
public class EntityScanTask extends BukkitRunnable {

    private final Quatano plugin;
    private final boolean logScans;
    private final boolean logChunks;

    public EntityScanTask(Quatano plugin) {
        this.plugin   = plugin;
        // The two log flags come from different config sections and are final, so a reload reaches
        // this task only through a new instance.
        this.logScans = plugin.getConfig().getBoolean("entity-limiter.log-scans", false);
        this.logChunks = plugin.getConfig().getBoolean("chunk-manager.log-unloads", false);
    }

    @Override
    public void run() {
        int removed = plugin.getEntityManager().scanAndCull();
        // Each count is logged only when positive and its own flag is set.
        if (removed > 0 && logScans) {
            Logger.info("&7Entity scan: removed &e" + removed + " &7excess entities.");
        }

        int unloaded = plugin.getChunkManager().unloadStaleChunks();
        if (unloaded > 0 && logChunks) {
            Logger.info("&7Chunk manager: unloaded &e" + unloaded + " &7stale chunks.");
        }
    }
}
