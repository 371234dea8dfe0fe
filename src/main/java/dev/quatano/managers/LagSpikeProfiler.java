/*
 * Detects slow gaps between calls to tick() and reports them using chunk entity counts gathered by
 * snapshotChunks(). tick() measures wall-clock time since its previous call, and when that gap
 * exceeds the threshold it builds a report naming the chunk with the most entities. It then stores
 * the report in a bounded history and optionally logs it and messages players holding the notify
 * permission. snapshotChunks() refreshes the shared chunk-count map that getTopChunks() and the
 * spike reports read. Until a snapshot has run, reports name an "unknown" chunk with 0 entities.
 */
package dev.quatano.managers;

import dev.quatano.Quatano;
import dev.quatano.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class LagSpikeProfiler {

    private final Quatano plugin;

    private boolean enabled;
    private long spikeThresholdMs;
    private int topChunksCount;
    private boolean logToConsole;
    private boolean notifyAdmins;

    /**
     * Starts at construction time, so the first tick() measures the gap from construction rather
     * than from an earlier tick.
     */
    private long lastTickTime = System.currentTimeMillis();

    // Spike history, capped at MAX_HISTORY entries
    private final LinkedList<String> spikeHistory = new LinkedList<>();
    private static final int MAX_HISTORY = 20;

    // Shared formatter (SimpleDateFormat is not thread-safe)
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

    private final Map<String, Integer> chunkEntitySnapshot = new HashMap<>();

    public LagSpikeProfiler(Quatano plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        enabled = plugin.getConfig().getBoolean("lag-spike-profiler.enabled", true);
        spikeThresholdMs = plugin.getConfig().getLong("lag-spike-profiler.spike-threshold-ms", 50L);
        topChunksCount = plugin.getConfig().getInt("lag-spike-profiler.top-chunks-count", 10);
        logToConsole = plugin.getConfig().getBoolean("lag-spike-profiler.log-to-console", false);
        notifyAdmins = plugin.getConfig().getBoolean("lag-spike-profiler.notify-admins", false);
    }

    public void tick() {
        if (!enabled) return;

        long now = System.currentTimeMillis();
        // With the default threshold of 50, a 120 ms gap counts as a spike, but exactly 50 ms does
        // not, since the comparison is strict.
        long elapsed = now - lastTickTime;
        lastTickTime = now;

        if (elapsed > spikeThresholdMs) {
            // Build the report string only on actual spikes
            String report = buildSpikeReport(elapsed);
            recordHistory(report);

            if (logToConsole) Logger.warn(report);

            if (notifyAdmins) notifyAdmins(report);
        }
    }

    /**
     * Records the entity count of every loaded, non-empty chunk.
     * Sorting is deferred to getTopChunks().
     */
    public void snapshotChunks() {
        if (!enabled) return;

        // Cleared first so that chunks unloaded or emptied since the previous snapshot do not keep
        // stale counts.
        chunkEntitySnapshot.clear();

        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                Entity[] entities = chunk.getEntities();
                // Chunks with no entities are left out, so every stored count is at least 1.
                if (entities.length > 0) {
                    // The key combines the world name with the chunk coordinates, so equal
                    // coordinates in different worlds stay separate entries.
                    chunkEntitySnapshot.put(
                            world.getName() + " [" + chunk.getX() + ", " + chunk.getZ() + "]",
                            entities.length
                    );
                }
            }
        }
    }

    /**
     * Returns the top N chunks by entity count from the last snapshot.
     */
    public String getTopChunks() {
        if (chunkEntitySnapshot.isEmpty()) return "&7No chunk data yet. Wait a few seconds and try again.";

        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(chunkEntitySnapshot.entrySet());
        Collections.sort(sorted, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                // Arguments are reversed to sort in descending order, so the chunk with the most
                // entities comes first.
                return Integer.compare(b.getValue(), a.getValue());
            }
        });

        // Capped by the number of entries, so a snapshot smaller than topChunksCount lists every
        // chunk; a count of zero or less prints only the header.
        int limit = Math.min(topChunksCount, sorted.size());
        StringBuilder sb = new StringBuilder();
        sb.append("&ePerfor&6mancez &7- Top ").append(limit).append(" laggiest chunks:\n");

        for (int i = 0; i < limit; i++) {
            Map.Entry<String, Integer> entry = sorted.get(i);
            // Counts above 100 get the first color, 51 to 100 the second, and 50 or fewer the
            // third; for example, 75 falls in the middle band.
            String color = entry.getValue() > 100 ? "&c" : entry.getValue() > 50 ? "&e" : "&a";
            sb.append("  &7#")
              .append(i + 1)
              .append(" &f")
              .append(entry.getKey())
              .append(" &7- ")
              .append(color)
              .append(entry.getValue())
              .append(" &7entities\n");
        }

        return sb.toString();
    }

    public String getSpikeHistory() {
        if (spikeHistory.isEmpty()) return "&7No lag spikes recorded yet.";

        StringBuilder sb = new StringBuilder("&ePerfor&6mancez &7- Recent lag spikes:\n");
        // Entries appear oldest first, because recordHistory appends at the tail.
        for (String entry : spikeHistory) {
            sb.append("  &7").append(entry).append("\n");
        }
        return sb.toString();
    }

    // Uses the last snapshot to name the heaviest chunk
    private String buildSpikeReport(long elapsedMs) {
        String worstChunk = "unknown";
        int worstCount = 0;

        for (Map.Entry<String, Integer> entry : chunkEntitySnapshot.entrySet()) {
            // A strict comparison keeps the first of several tied chunks in the map's iteration
            // order; an empty map leaves "unknown" with 0.
            if (entry.getValue() > worstCount) {
                worstCount = entry.getValue();
                worstChunk = entry.getKey();
            }
        }

        return String.format("&cSpike: &e%dms &7| Heaviest chunk: &f%s &7(%d entities)",
                elapsedMs, worstChunk, worstCount);
    }

    private void recordHistory(String report) {
        // Drops the oldest entry before appending, so the history never holds more than
        // MAX_HISTORY; the 21st spike evicts the first.
        if (spikeHistory.size() >= MAX_HISTORY) {
            spikeHistory.removeFirst(); // O(1) with LinkedList
        }
        spikeHistory.addLast("[" + TIME_FORMAT.format(new Date()) + "] " + report);
    }

    private void notifyAdmins(String message) {
        // The prefix is read from config on every notification instead of being cached at reload.
        String prefix = plugin.getConfig().getString("messages.prefix", "&8[&ePerfor&6mancez&8] ");
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("quatano.notify")) {
                p.sendMessage(Logger.color(prefix + message));
            }
        }
    }

    public boolean isEnabled() { return enabled; }
}
