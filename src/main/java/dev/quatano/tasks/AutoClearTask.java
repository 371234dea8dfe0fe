/*
 * Each run optionally counts down, then clears loose entities: dropped items, projectiles, falling
 * blocks and experience orbs, each behind its own flag. run() hands off to startCountdown, which
 * either clears at once or starts a separate one-second timer that broadcasts the listed warning
 * values and calls doClear when it reaches zero. doClear walks every world's entities, keeps
 * players and items near an online player, removes the rest that match and broadcasts the count.
 * All settings are read in the constructor, so changed config reaches only a new instance.
 */
package dev.quatano.tasks;

import dev.quatano.Quatano;
import dev.quatano.utils.Logger;

import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.scheduler.BukkitRunnable;

public class AutoClearTask extends BukkitRunnable {

    private final Quatano plugin;

    /**
     * Seconds-remaining values at which a warning is broadcast; an empty list makes a run clear
     * immediately with no warnings.
     */
    private final List<Integer> countdownSeconds;

    private boolean clearItems;
    private boolean clearProjectiles;
    private boolean clearFalling;
    private boolean clearXP;
    private int     protectRadius;
    /**
     * Squared radius, compared with distanceSquared so the near-player check needs no square root;
     * a radius of 3 gives 9, so an item up to 3 blocks from a player is kept.
     */
    private int     protectRadiusSq;

    private String prefix;
    private String clearedMsg;
    private String countdownMsg;

    public AutoClearTask(Quatano plugin) {
        this.plugin           = plugin;
        this.countdownSeconds = plugin.getConfig().getIntegerList("auto-clear.countdown-warnings");
        cacheConfig();
    }

    private void cacheConfig() {
        clearItems        = plugin.getConfig().getBoolean ("auto-clear.clear-dropped-items", true);
        clearProjectiles  = plugin.getConfig().getBoolean ("auto-clear.clear-projectiles", true);
        clearFalling      = plugin.getConfig().getBoolean ("auto-clear.clear-falling-blocks", false);
        clearXP           = plugin.getConfig().getBoolean ("auto-clear.clear-experience-orbs", true);
        protectRadius     = plugin.getConfig().getInt     ("auto-clear.protect-player-items-radius", 3);
        protectRadiusSq   = protectRadius * protectRadius;

        prefix         = plugin.getConfig().getString("messages.prefix", "&8[&ePerfor&6mancez&8] ");
        clearedMsg     = plugin.getConfig().getString("messages.cleared",
                             "&aCleared &e{count} &aentities/items from the server.");
        countdownMsg   = plugin.getConfig().getString("messages.clear-countdown",
                             "&eLagg clear in &c{seconds} &eseconds!");
    }

    @Override
    public void run() {
        startCountdown();
    }

    private void startCountdown() {
        if (countdownSeconds.isEmpty()) {
            doClear();
            return;
        }

        // The countdown is at least 60 seconds. For [30, 10, 5] it runs 60 s with warnings at 30,
        // 10 and 5. For [90] it runs 90 s from its 90 warning. The extra second is spent by the
        // first tick, which decrements before it checks, so the largest value is announced too.
        int maxCountdown = 60;
        for (int v : countdownSeconds) {
            if (v > maxCountdown) maxCountdown = v;
        }
        final int start = maxCountdown + 1;

        // The first tick comes after 20 ticks, then one every 20 ticks. Each countdown keeps its
        // own count, so a run that starts while the last countdown is still going leaves it alone.
        new BukkitRunnable() {
            // With warnings [30, 10, 5], start is 61: the first tick leaves 60, the 31st tick
            // leaves 30 and warns, and the 61st tick reaches 0 and clears, 61 seconds after the
            // run.
            private int secondsRemaining = start;

            @Override
            public void run() {
                // The value is decremented before the check, so each listed value is announced
                // that many seconds before the clear.
                secondsRemaining--;

                // A listed 0 is announced on the same tick as the clear, and a negative value is
                // never reached.
                if (countdownSeconds.contains(secondsRemaining)) {
                    Bukkit.broadcastMessage(
                        Logger.color(prefix + countdownMsg.replace("{seconds}", String.valueOf(secondsRemaining)))
                    );
                }

                if (secondsRemaining <= 0) {
                    // The timer is cancelled before clearing, so each countdown clears exactly
                    // once.
                    this.cancel();
                    doClear();
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    private void doClear() {
        // Online players are fetched once and reused for every item's proximity check.
        Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
        int removed = 0;

        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // Players are skipped before any type check, so no branch below can remove one.
                if (entity instanceof Player) continue;

                // The branches form one else-if chain, so each entity is removed and counted at
                // most once.
                if (clearItems && entity instanceof Item) {
                    // Only items get player protection; projectiles, falling blocks and orbs next
                    // to a player are still removed.
                    if (isNearPlayer(entity.getLocation(), onlinePlayers)) continue;
                    entity.remove();
                    removed++;
                } else if (clearProjectiles && entity instanceof Projectile) {
                    entity.remove();
                    removed++;
                } else if (clearFalling && entity instanceof FallingBlock) {
                    entity.remove();
                    removed++;
                } else if (clearXP && entity instanceof ExperienceOrb) {
                    entity.remove();
                    removed++;
                }
            }
        }

        // The total is broadcast even when nothing was removed.
        Bukkit.broadcastMessage(
            Logger.color(prefix + clearedMsg.replace("{count}", String.valueOf(removed)))
        );
    }

    private boolean isNearPlayer(Location loc, Collection<? extends Player> players) {
        for (Player p : players) {
            // Worlds are compared first because distanceSquared throws when the two locations are
            // in different worlds.
            if (p.getWorld().equals(loc.getWorld())
                    && p.getLocation().distanceSquared(loc) <= protectRadiusSq) {
                return true;
            }
        }
        return false;
    }
}
