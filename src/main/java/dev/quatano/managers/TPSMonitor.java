package dev.quatano.managers;

import dev.quatano.Quatano;
import dev.quatano.utils.Logger;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Reads server TPS each evaluation and applies low or critical measures from the config.
 */
public class TPSMonitor {

    private final Quatano plugin;

    private boolean enabled;
    private double lowTpsThreshold;
    private double criticalTpsThreshold;
    private boolean forceCullOnCritical;
    private boolean reduceViewOnCritical;
    private int targetViewDistance;
    private boolean broadcastWarning;

    // Cached prefix/message — do not re-read config in loops
    private String cachedPrefix;
    private String cachedCritMsg;
    private String cachedLowMsg;

    // Reflection handles resolved once in the constructor, not inside getCurrentTPS()
    private Method tpsMethod = null;
    private Method setViewDistanceMethod = null;

    public TPSMonitor(Quatano plugin) {
        this.plugin = plugin;
        resolveMethods();
        reload();
    }

    /**
     * Resolves reflection handles once at construction.
     * Missing methods leave the handle null.
     */
    private void resolveMethods() {
        // Resolve the TPS method once
        try {
            // Looked up on the runtime server class, so it is found only where the server
            // implementation adds getTPS().
            tpsMethod = Bukkit.getServer().getClass().getMethod("getTPS");
            tpsMethod.setAccessible(true);
        } catch (Exception ignored) {
            // No getTPS() — getCurrentTPS() falls back to NMS recentTps
        }

        // Resolve the setViewDistance method once
        try {
            // A static lookup on Bukkit. If the method is absent, the handle stays null and
            // reducing view distance does nothing.
            setViewDistanceMethod = Bukkit.class.getMethod("setViewDistance", int.class);
            setViewDistanceMethod.setAccessible(true);
        } catch (Exception ignored) {
        }
    }

    public void reload() {
        enabled = plugin.getConfig().getBoolean("tps-monitor.enabled", true);
        lowTpsThreshold = plugin.getConfig().getDouble("tps-monitor.low-tps-threshold", 17.0);
        criticalTpsThreshold = plugin.getConfig().getDouble("tps-monitor.critical-tps-threshold", 12.0);
        forceCullOnCritical = plugin.getConfig().getBoolean("tps-monitor.critical-tps-actions.force-entity-culling", true);
        reduceViewOnCritical = plugin.getConfig().getBoolean("tps-monitor.critical-tps-actions.reduce-view-distance", false);
        targetViewDistance = plugin.getConfig().getInt("tps-monitor.critical-tps-actions.target-view-distance", 6);
        broadcastWarning = plugin.getConfig().getBoolean("tps-monitor.critical-tps-actions.broadcast-warning", false);

        // Cache messages once per reload
        cachedPrefix = plugin.getConfig().getString("messages.prefix", "&8[&ePerfor&6mancez&8] ");
        cachedCritMsg = plugin.getConfig().getString("messages.critical-tps-notify", "&cCRITICAL: Server TPS is {tps}! Emergency measures active.");
        cachedLowMsg = plugin.getConfig().getString("messages.low-tps-notify", "&eWarning: Server TPS has dropped to {tps}. Activating lag reduction.");
    }

    /**
     * Checks the current TPS and applies the configured actions and warnings
     * when it falls below the low or critical threshold.
     */
    public void evaluate() {
        if (!enabled) return;

        double tps = getCurrentTPS();

        // The critical check runs first. With the defaults of 12 and 17, a TPS of 10 gets only the
        // critical actions.
        if (tps <= criticalTpsThreshold) {
            // Critical — emergency culling
            if (forceCullOnCritical) {
                // Returns without culling when the entity limiter is disabled.
                plugin.getEntityManager().scanAndCull();
            }
            if (reduceViewOnCritical) {
                setViewDistanceSafe(targetViewDistance);
            }

            String msg = cachedCritMsg.replace("{tps}", String.format("%.2f", tps));
            // Broadcasting replaces the console log and the admin-only notice.
            if (broadcastWarning) {
                Bukkit.broadcastMessage(Logger.color(cachedPrefix + msg));
            } else {
                Logger.warn(msg);
                notifyAdmins(cachedPrefix + msg);
            }

        } else if (tps <= lowTpsThreshold) {
            // Low — notify only
            String msg = cachedLowMsg.replace("{tps}", String.format("%.2f", tps));
            Logger.warn(msg);
            notifyAdmins(cachedPrefix + msg);
        }
    }

    /**
     * Returns the server TPS, capped at 20.0.
     * Uses getTPS() if available, otherwise NMS MinecraftServer.recentTps;
     * returns 20.0 if neither works.
     */
    public double getCurrentTPS() {
        // Try getTPS() first
        if (tpsMethod != null) {
            try {
                double[] tps = (double[]) tpsMethod.invoke(Bukkit.getServer());
                if (tps != null && tps.length > 0) {
                    // Only the first element of the returned array is used.
                    return Math.min(tps[0], 20.0); // cap at 20
                }
            } catch (Exception ignored) {}
        }
        // Fallback: read recentTps via the versioned NMS class name
        try {
            String pkg = Bukkit.getServer().getClass().getPackage().getName();
            // The last package segment names the version, e.g. "org.bukkit.craftbukkit.v1_8_R3"
            // gives "v1_8_R3".
            String version = pkg.substring(pkg.lastIndexOf('.') + 1);
            Class<?> nmsServer = Class.forName("net.minecraft.server." + version + ".MinecraftServer");
            Method getServer = nmsServer.getMethod("getServer");
            Object ms = getServer.invoke(null);
            double[] recentTps = (double[]) nmsServer.getField("recentTps").get(ms);
            if (recentTps != null && recentTps.length > 0) return Math.min(recentTps[0], 20.0);
        } catch (Exception ignored) {}
        // When TPS cannot be read, 20.0 means evaluate() never takes action.
        return 20.0;
    }

    /**
     * Returns a color code based on current TPS level.
     */
    public String getTpsColor(double tps) {
        // 18 and above is green, 15 to under 18 is yellow, 10 to under 15 is red, and anything
        // lower is dark red.
        if (tps >= 18.0) return "&a";
        if (tps >= 15.0) return "&e";
        if (tps >= 10.0) return "&c";
        return "&4";
    }

    private void setViewDistanceSafe(int distance) {
        if (setViewDistanceMethod == null) return;
        try {
            // The receiver is null because setViewDistance is static.
            setViewDistanceMethod.invoke(null, distance);
        } catch (Exception ignored) {}
    }

    private void notifyAdmins(String message) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("quatano.notify")) {
                p.sendMessage(Logger.color(message));
            }
        }
    }

    public boolean isEnabled() { return enabled; }
}
