/*
 * Watches JVM heap usage and alerts players with the notify permission when usage crosses a
 * configured percentage, optionally logging the alert and requesting garbage collection. reload(),
 * which the constructor runs, caches the settings and message templates that checkAndOptimize()
 * reads. getMemoryStatus() reports the same heap figures in megabytes.
 */
package dev.quatano.managers;

import dev.quatano.Quatano;
import dev.quatano.utils.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class MemoryManager {

    private final Quatano plugin;

    private boolean enabled;
    private int gcTriggerThreshold;
    private boolean suggestGc;
    private boolean logWarnings;

    // Cached prefix/message — do not re-read config in loops
    private String cachedPrefix;
    private String cachedWarningMsg;

    public MemoryManager(Quatano plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        enabled = plugin.getConfig().getBoolean("memory-manager.enabled", true);
        gcTriggerThreshold = plugin.getConfig().getInt("memory-manager.gc-trigger-threshold-percent", 80);
        suggestGc = plugin.getConfig().getBoolean("memory-manager.suggest-gc", true);
        logWarnings = plugin.getConfig().getBoolean("memory-manager.log-warnings", false);

        // Cache prefix/warning message once per reload
        cachedPrefix = plugin.getConfig().getString("messages.prefix", "&8[&ePerfor&6mancez&8] ");
        // The {percent} placeholder is replaced with the computed usage when a warning fires.
        cachedWarningMsg = plugin.getConfig().getString("messages.memory-warning", "&eMemory usage at {percent}% - suggesting GC.");
    }

    /**
     * Monitors JVM heap usage and notifies admins when usage exceeds the configured threshold.
     * If suggest-gc is enabled, System.gc() is requested as well; the JVM may ignore it.
     */
    public void checkAndOptimize() {
        if (!enabled) return;

        long maxMemory  = Runtime.getRuntime().maxMemory();
        // Used heap is allocated memory minus the free part of it, and is compared against the
        // maximum heap rather than the allocated size; with max 4096 MB, total 2048 MB and free
        // 512 MB, used is 1536 MB, which is 37%.
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // Integer division truncates, so 79.9% becomes 79 and does not trigger an 80% threshold.
        int usagePercent = (int) (usedMemory * 100 / maxMemory);

        if (usagePercent >= gcTriggerThreshold) {
            String msg = cachedWarningMsg.replace("{percent}", String.valueOf(usagePercent));

            if (logWarnings) {
                Logger.warn(msg);
            }

            // Notify admins
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("quatano.notify")) {
                    p.sendMessage(Logger.color(cachedPrefix + msg));
                }
            }

            if (suggestGc) {
                // Only a suggestion — the JVM may ignore it.
                System.gc();
            }
        }
    }

    public String getMemoryStatus() {
        long maxMB  = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        long totalMB = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        long freeMB = Runtime.getRuntime().freeMemory() / 1024 / 1024;
        long usedMB = totalMB - freeMB;
        // Computed from megabyte values already truncated, so it can differ slightly from the
        // percentage checkAndOptimize() uses.
        int percent = (int) (usedMB * 100 / maxMB);
        return "&7Used: &e" + usedMB + "MB &7/ &e" + maxMB + "MB &7(" + percent + "%)";
    }

    public boolean isEnabled() { return enabled; }
}
