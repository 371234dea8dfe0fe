package dev.quatano.managers;

import dev.quatano.Quatano;
import dev.quatano.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

/**
 * Freezes inactive worlds (no online players) by suspending mob AI and
 * optionally freezing the in-world time/weather cycles.
 *
 * <p>AI changes are queued and applied in batches of {@link #BATCH_SIZE}
 * at the start of each evaluation, so a single call never toggles the AI
 * of every mob in a world at once.</p>
 */
public class WorldFreezeManager {

    private final Quatano plugin;

    private boolean enabled;
    private int     checkIntervalTicks;
    private boolean freezeTime;
    private boolean freezeWeather;
    private boolean freezeEntities;
    private boolean logFreezeEvents;
    private Set<String> excludedWorlds;

    /**
     * Worlds currently frozen, by name, so a world reloaded under the same name is still treated
     * as frozen.
     */
    private final Set<String> frozenWorlds = new HashSet<>();

    /** Max AI jobs applied per evaluation. */
    private static final int BATCH_SIZE = 200;

    /** Pending entity AI changes, applied in batches. */
    private final Queue<EntityAIJob> aiJobQueue = new ArrayDeque<>();

    public WorldFreezeManager(Quatano plugin) {
        this.plugin = plugin;
        // At construction nothing is frozen yet, so reload() only reads the config here.
        reload();
    }

    // ------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------

    public void reload() {
        // Pending jobs are dropped and frozen worlds unfrozen before the new flags are read, so
        // unfreezeWorld() restores what the old config froze.
        aiJobQueue.clear();
        unfreezeAll();

        enabled            = plugin.getConfig().getBoolean ("world-freeze.enabled", false);
        checkIntervalTicks = plugin.getConfig().getInt     ("world-freeze.check-interval-ticks", 200);
        freezeTime         = plugin.getConfig().getBoolean ("world-freeze.freeze-time", true);
        freezeWeather      = plugin.getConfig().getBoolean ("world-freeze.freeze-weather", true);
        freezeEntities     = plugin.getConfig().getBoolean ("world-freeze.freeze-entities", true);
        logFreezeEvents    = plugin.getConfig().getBoolean ("world-freeze.log-freeze-events", false);
        excludedWorlds     = new HashSet<>(plugin.getConfig().getStringList("world-freeze.excluded-worlds"));

        // When disabled, no evaluation drains the queue, so the unfreeze's AI jobs apply now.
        if (!enabled) {
            while (!aiJobQueue.isEmpty()) drainAIQueue();
        }
    }

    // ------------------------------------------------------------
    // Evaluation
    // ------------------------------------------------------------

    /**
     * Applies a batch of pending AI jobs, then freezes worlds without players
     * and unfreezes frozen worlds that have players again.
     */
    public void evaluate() {
        // When disabled, nothing runs, including the queue drain.
        if (!enabled) return;

        // The queue is drained before scanning, so jobs queued by this call apply on the next call
        // at the earliest.
        drainAIQueue();

        for (World world : Bukkit.getWorlds()) {
            if (excludedWorlds.contains(world.getName())) continue;

            boolean hasPlayers = !world.getPlayers().isEmpty();
            boolean isFrozen   = frozenWorlds.contains(world.getName());

            // Only state changes act; a world that stays empty or stays occupied is left alone.
            if (!hasPlayers && !isFrozen) {
                freezeWorld(world);
            } else if (hasPlayers && isFrozen) {
                unfreezeWorld(world);
            }
        }
    }

    /**
     * Applies up to {@link #BATCH_SIZE} jobs from the queue.
     * Jobs whose mob is gone or dead are dropped without counting.
     */
    private void drainAIQueue() {
        int processed = 0;
        // The limit counts applied changes only, so skipped jobs let one call poll more than 200
        // entries. For example, 1000 live jobs take 5 evaluations.
        while (!aiJobQueue.isEmpty() && processed < BATCH_SIZE) {
            EntityAIJob job = aiJobQueue.poll();
            if (job == null) continue;
            // The reference is cleared once the mob is collected.
            Mob mob = job.ref.get();
            if (mob != null && !mob.isDead()) {
                mob.setAI(job.enable);
                processed++;
            }
        }
    }

    // ------------------------------------------------------------
    // Freeze / unfreeze logic
    // ------------------------------------------------------------

    private void freezeWorld(World world) {
        frozenWorlds.add(world.getName());

        if (freezeTime) {
            world.setGameRuleValue("doDaylightCycle", "false");
        }

        if (freezeWeather) {
            // Any current storm is ended before the cycle stops, so the frozen world stays clear.
            world.setStorm(false);
            world.setThundering(false);
            world.setGameRuleValue("doWeatherCycle", "false");
        }

        if (freezeEntities) {
            // Only mobs in chunks loaded at this moment are queued; mobs loaded or spawned later
            // keep their AI.
            for (Chunk chunk : world.getLoadedChunks()) {
                for (Entity e : chunk.getEntities()) {
                    if (!(e instanceof Player) && e instanceof Mob) {
                        aiJobQueue.add(new EntityAIJob((Mob) e, false));
                    }
                }
            }
        }

        if (logFreezeEvents) {
            // The logged size counts pending jobs from every world, not just this one.
            Logger.info("&7World freeze: &e" + world.getName()
                + " &7frozen. Queued &e" + aiJobQueue.size() + " &7AI jobs.");
        }
    }

    private void unfreezeWorld(World world) {
        frozenWorlds.remove(world.getName());
        if (freezeTime) world.setGameRuleValue("doDaylightCycle", "true");
        // Storm and thunder are not restored; the weather cycle resumes from clear.
        if (freezeWeather) world.setGameRuleValue("doWeatherCycle", "true");

        if (freezeEntities) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (Entity e : chunk.getEntities()) {
                    if (!(e instanceof Player) && e instanceof Mob) {
                        // The queue is FIFO, so if this mob's disable job is still pending, this
                        // later enable job wins.
                        aiJobQueue.add(new EntityAIJob((Mob) e, true));
                    }
                }
            }
        }

        if (logFreezeEvents) {
            Logger.info("&7World freeze: &a" + world.getName()
                + " &7unfrozen. Queued &e" + aiJobQueue.size() + " &7AI jobs.");
        }
    }

    /**
     * Mobs in a chunk that unloads while its world is frozen are out of reach of unfreezeWorld(),
     * so they get their AI back before they are saved.
     */
    public void onChunkUnload(Chunk chunk) {
        if (!freezeEntities || !frozenWorlds.contains(chunk.getWorld().getName())) return;
        for (Entity e : chunk.getEntities()) {
            if (!(e instanceof Player) && e instanceof Mob) ((Mob) e).setAI(true);
        }
    }

    private void unfreezeAll() {
        aiJobQueue.clear();
        // A copy is iterated because unfreezeWorld() removes names from frozenWorlds while the
        // loop runs.
        for (String worldName : new HashSet<>(frozenWorlds)) {
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                unfreezeWorld(world);
            }
        }
    }

    // ------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------

    public boolean isWorldFrozen(String worldName) { return frozenWorlds.contains(worldName); }
    /**
     * This returns the live set, so callers see later changes.
     */
    public Set<String> getFrozenWorlds()           { return frozenWorlds; }
    public int  getPendingAIJobs()                 { return aiJobQueue.size(); }
    public int  getCheckIntervalTicks()            { return checkIntervalTicks; }
    public boolean isEnabled()                     { return enabled; }

    // ------------------------------------------------------------
    // Inner job record
    // ------------------------------------------------------------

    /** A pending AI change; holds the mob weakly so queued jobs don't keep it alive. */
    private static class EntityAIJob {
        final WeakReference<Mob> ref;
        final boolean enable;
        EntityAIJob(Mob entity, boolean enable) {
            this.ref    = new WeakReference<>(entity);
            this.enable = enable;
        }
    }
}
