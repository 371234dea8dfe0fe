package dev.quatano.managers;

import dev.quatano.Quatano;
import dev.quatano.utils.Logger;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Async Player Loader.
 * <p>
 * Pre-loads player data on the asynchronous thread during login to reduce
 * main-thread work during the join process.
 * Also warns about rapid joins from the same IP.
 * </p>
 */
public class AsyncPlayerLoader implements Listener {

    private final Quatano plugin;
    private boolean enabled;
    private boolean logJoins;
    private int joinThrottleMs;

    // Holds pre-loaded player data temporarily
    private final Map<UUID, PlayerPreloadData> preloadedData = new ConcurrentHashMap<>();

    // Track last join time per IP
    private final Map<String, Long> lastJoinByIp = new ConcurrentHashMap<>();

    /**
     * Only changed from PlayerJoinEvent, which runs on the main thread, so a plain int is enough.
     */
    private int joinCount = 0;
    private static final int PRUNE_EVERY = 20;

    public AsyncPlayerLoader(Quatano plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Reloads async loader settings from the configuration file.
     */
    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("async-player-loader.enabled", true);
        this.logJoins = plugin.getConfig().getBoolean("async-player-loader.log-joins", false);
        this.joinThrottleMs = plugin.getConfig().getInt("async-player-loader.join-throttle-ms", 1000);
    }

    /**
     * Triggered on the asynchronous AsyncPlayerPreLoginEvent.
     * Stores basic player data off the main thread.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        if (!enabled)
            return;

        // Keyed by textual address, so all accounts from one IP share a single timestamp.
        String ip = event.getAddress().getHostAddress();
        long now = System.currentTimeMillis();

        // Simple join throttle — warn, don't block
        if (joinThrottleMs != -1) {
            Long lastJoin = lastJoinByIp.get(ip);
            // With the default of 1000 ms, a second login from the same IP 400 ms later logs a
            // warning; the login still proceeds.
            if (lastJoin != null && (now - lastJoin) < joinThrottleMs) {
                Logger.warn("&eRapid join from IP: &f" + ip + " &7(within " + joinThrottleMs + "ms)");
            }
            // The timestamp is refreshed on every login, so a steady stream of joins keeps
            // triggering warnings.
            lastJoinByIp.put(ip, now);
        }

        // Store basic preload data
        preloadedData.put(event.getUniqueId(), new PlayerPreloadData(
                event.getUniqueId(),
                event.getName(),
                now));

        if (logJoins) {
            Logger.info("&7AsyncLoader: pre-loaded &f" + event.getName());
        }
    }

    /**
     * Triggered on the main thread when the player actually joins.
     * Removes the pre-loaded data and optionally logs the elapsed time.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!enabled)
            return;

        Player player = event.getPlayer();
        PlayerPreloadData data = preloadedData.remove(player.getUniqueId());

        // data is null when pre-login ran while the loader was disabled.
        if (data != null && logJoins) {
            long applyTime = System.currentTimeMillis() - data.preloadedAt;
            Logger.info("&7AsyncLoader: applied data for &f" + player.getName() + " &7(" + applyTime + "ms)");
        }

        // Prune the IP map every few joins
        joinCount++;
        // With PRUNE_EVERY at 20, the IP map is pruned on every 20th join, not on a timer.
        if (joinCount >= PRUNE_EVERY) {
            joinCount = 0;
            pruneIpMap();
        }
    }

    private void pruneIpMap() {
        // Drops IP entries older than 60 s, regardless of the configured throttle, and preloads as
        // old, whose login was refused or dropped before the join.
        long cutoff = System.currentTimeMillis() - 60_000;
        lastJoinByIp.entrySet().removeIf(e -> e.getValue() < cutoff);
        preloadedData.values().removeIf(d -> d.preloadedAt < cutoff);
    }

    public int getPreloadedCount() {
        return preloadedData.size();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static class PlayerPreloadData {
        public final UUID uuid;
        public final String name;
        public final long preloadedAt;

        public PlayerPreloadData(UUID uuid, String name, long preloadedAt) {
            this.uuid = uuid;
            this.name = name;
            this.preloadedAt = preloadedAt;
        }
    }
}
