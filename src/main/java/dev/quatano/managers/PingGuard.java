package dev.quatano.managers;

import dev.quatano.Quatano;
import dev.quatano.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Samples player latency. It can kick players over max-ping-ms and warns when the average is high.
 */
public class PingGuard {

    private final Quatano plugin;

    private boolean enabled;
    private int maxPingMs;
    private int warnAvgPingMs;

    // Cached prefix/message — do not re-read config in loops
    private String cachedPrefix;
    private String cachedWarnMsg;

    public PingGuard(Quatano plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        enabled = plugin.getConfig().getBoolean("ping-guard.enabled", true);
        // The default of 0 turns kicking off.
        maxPingMs = plugin.getConfig().getInt("ping-guard.max-ping-ms", 0);
        warnAvgPingMs = plugin.getConfig().getInt("ping-guard.warn-avg-ping-ms", 300);

        // Cache messages once per reload
        cachedPrefix = plugin.getConfig().getString("messages.prefix", "&8[&ePerfor&6mancez&8] ");
        cachedWarnMsg = plugin.getConfig().getString("messages.high-ping-warn", "&eHigh average server ping detected: {ping}ms");
    }

    /**
     * Samples the ping of all online players, kicks players above max-ping-ms
     * (if set) and warns admins when the average ping is too high.
     */
    public void sample() {
        if (!enabled) return;

        Collection<? extends Player> players = Bukkit.getOnlinePlayers();
        if (players.isEmpty()) return;

        long totalPing = 0;
        int count = 0;

        // A copy is iterated, since a kick removes the player from the live view.
        for (Player player : new ArrayList<>(players)) {
            int ping = player.getPing();
            // Kicked players still count toward this sample's average.
            totalPing += ping;
            count++;

            // Auto-kick high-latency players — if threshold set
            if (maxPingMs > 0 && ping > maxPingMs) {
                // Players holding this permission are never kicked for ping.
                if (!player.hasPermission("quatano.bypass.entitylimit")) {
                    player.kickPlayer(Logger.color("&cDisconnected: high ping (" + ping + "ms)."));
                    Logger.info("Kicked " + player.getName() + " for high ping: " + ping + "ms");
                }
            }
        }

        if (count == 0) return;

        // Integer division truncates: pings of 250 and 301 average to 275.
        long avgPing = totalPing / count;

        // Warn admins if average ping is elevated
        if (avgPing >= warnAvgPingMs) {
            String msg = cachedWarnMsg.replace("{ping}", String.valueOf(avgPing));
            Logger.warn(msg);
            for (Player p : players) {
                if (p.hasPermission("quatano.notify")) {
                    p.sendMessage(Logger.color(cachedPrefix + msg));
                }
            }
        }
    }

    public String getPingSummary() {
        Collection<? extends Player> players = Bukkit.getOnlinePlayers();
        if (players.isEmpty()) return "&7No players online.";

        StringBuilder sb = new StringBuilder();

        for (Player p : players) {
            int ping = p.getPing();
            String color;
            // Under 100 is green, 100 to 199 is yellow, 200 to 399 is red, and 400 or more is dark
            // red.
            if (ping < 100) color = "&a";
            else if (ping < 200) color = "&e";
            else if (ping < 400) color = "&c";
            else color = "&4";
            sb.append("  &7").append(p.getName()).append(": ").append(color).append(ping).append("ms\n");
        }
        return sb.toString();
    }

    public boolean isEnabled() { return enabled; }
}
