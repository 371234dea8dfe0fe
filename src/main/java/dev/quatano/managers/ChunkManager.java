package dev.quatano.managers;

import dev.quatano.Quatano;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Chunk Manager.
 * <p>
 * Tracks when chunks were last used. Chunks without nearby players that have
 * been idle for the configured delay, or all such chunks in worlds over the
 * configured limit, are unloaded to reduce server overhead.
 * </p>
 */
public class ChunkManager {

    private final Quatano plugin;
    private boolean enabled;
    private long unusedUnloadDelayMs;
    private int maxChunksPerWorld;

    // Mapping of chunk keys to last activity time
    private final Map<String, Long> chunkLastUsed = new HashMap<>();

    public ChunkManager(Quatano plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Reloads settings from the configuration file.
     */
    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("chunk-manager.enabled", true);
        // The config value is in seconds and is stored as milliseconds, so 300 becomes 300000.
        this.unusedUnloadDelayMs = plugin.getConfig().getLong("chunk-manager.unused-chunk-unload-delay-seconds", 300L)
                * 1000L;
        this.maxChunksPerWorld = plugin.getConfig().getInt("chunk-manager.max-chunks-loaded-per-world", 1500);
    }

    /**
     * Marks a chunk as recently used.
     */
    public void markChunkUsed(Chunk chunk) {
        // chunkLastUsed is a plain HashMap, so it must only be touched from one thread.
        chunkLastUsed.put(chunkKey(chunk), System.currentTimeMillis());
    }

    /**
     * Removes tracking data for a chunk when it is unloaded.
     */
    public void onChunkUnload(Chunk chunk) {
        chunkLastUsed.remove(chunkKey(chunk));
    }

    /**
     * Unloads stale chunks across all worlds.
     *
     * @return total number of chunks unloaded in this cycle
     */
    public int unloadStaleChunks() {
        if (!enabled)
            return 0;

        int unloaded = 0;
        long now = System.currentTimeMillis();

        for (World world : plugin.getServer().getWorlds()) {
            Chunk[] chunks = world.getLoadedChunks();

            boolean overLimit = chunks.length > maxChunksPerWorld;

            // Worlds under the limit with fewer than 100 loaded chunks are skipped, even if they
            // have idle chunks.
            if (!overLimit && chunks.length < 100)
                continue;

            for (Chunk chunk : chunks) {
                // Force-loaded chunks are never unloaded here.
                if (chunk.isForceLoaded())
                    continue;

                String key = chunkKey(chunk);
                // Untracked chunks count as used right now, so they are only unloaded when the
                // world is over its limit.
                long lastUsed = chunkLastUsed.containsKey(key) ? chunkLastUsed.get(key) : now;

                long idleTime = now - lastUsed;

                // Over the limit, every chunk without a nearby player is unloaded, whatever its
                // idle time.
                if (idleTime > unusedUnloadDelayMs || overLimit) {
                    if (!hasNearbyPlayer(chunk)) {
                        // Saves before unloading; tracking is dropped only when the unload
                        // succeeds.
                        if (world.unloadChunk(chunk.getX(), chunk.getZ(), true)) {
                            chunkLastUsed.remove(key);
                            unloaded++;
                        }
                    }
                }
            }
        }

        // Periodically prune stale keys to prevent memory leaks
        if (chunkLastUsed.size() > 500) {
            // Pruning runs only while more than 500 keys are tracked.
            pruneStaleKeys();
        }

        return unloaded;
    }

    /**
     * Prunes tracking keys for chunks that are no longer loaded.
     */
    private void pruneStaleKeys() {
        Iterator<Map.Entry<String, Long>> it = chunkLastUsed.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            String key = entry.getKey();

            // Parses world:x:z by its first two colons; malformed keys, unknown worlds and
            // unloaded chunks are all dropped.
            int firstColon = key.indexOf(':');
            int secondColon = key.indexOf(':', firstColon + 1);

            if (firstColon != -1 && secondColon != -1) {
                String worldName = key.substring(0, firstColon);
                World world = plugin.getServer().getWorld(worldName);

                if (world == null) {
                    it.remove();
                    continue;
                }

                try {
                    int cx = Integer.parseInt(key.substring(firstColon + 1, secondColon));
                    int cz = Integer.parseInt(key.substring(secondColon + 1));

                    if (!world.isChunkLoaded(cx, cz)) {
                        it.remove();
                    }
                } catch (NumberFormatException e) {
                    it.remove();
                }
            } else {
                it.remove();
            }
        }
    }

    /**
     * Gets statistics on currently loaded and tracked chunks.
     */
    public String getStats() {
        StringBuilder sb = new StringBuilder();

        for (World world : plugin.getServer().getWorlds()) {
            int loaded = world.getLoadedChunks().length;
            sb.append("  &7").append(world.getName()).append(": &e").append(loaded).append(" &7loaded chunks\n");
        }

        sb.append("  &7Tracked entries: &e").append(chunkLastUsed.size());
        return sb.toString();
    }

    /**
     * Checks if any player is within a 64-block radius of the chunk center.
     */
    private boolean hasNearbyPlayer(Chunk chunk) {
        // Shifting the chunk coordinate by 4 gives its first block and +8 gives the centre, so
        // chunk 3 maps to block 56.
        double centreX = (chunk.getX() << 4) + 8.0;
        double centreZ = (chunk.getZ() << 4) + 8.0;
        // Compares squared distances to avoid a square root; 64 blocks gives 4096.
        int radiusSq = 64 * 64;

        World world = chunk.getWorld();
        for (Player p : world.getPlayers()) {
            Location loc = p.getLocation();
            double dx = loc.getX() - centreX;
            double dz = loc.getZ() - centreZ;
            // Horizontal distance only; height is ignored.
            if (dx * dx + dz * dz <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    private String chunkKey(Chunk chunk) {
        // This key format must match the parsing in pruneStaleKeys.
        return chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
    }

    public boolean isEnabled() {
        return enabled;
    }
}
