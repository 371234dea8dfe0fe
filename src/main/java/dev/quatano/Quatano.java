/*
 * Bukkit plugin entry point that, on enable, saves the default config, starts the logger, builds
 * one instance of each manager, registers the listeners and the /quatano command, and then
 * schedules the repeating tasks that config flags switch on. The managers live in fields reached
 * through public getters, and a static instance exposes the plugin itself. reload() re-reads the
 * config, calls reload() on each manager, then cancels every task owned by this plugin and starts
 * them again, so changed intervals and enabled flags take effect without a restart. onDisable
 * cancels the same tasks.
 */
package dev.quatano;

import dev.quatano.commands.QuatanoCommand;
import dev.quatano.listeners.AntiCrasherListener;
import dev.quatano.listeners.ChunkListener;
import dev.quatano.listeners.EntityListener;
import dev.quatano.managers.AntiCrasherManager;
import dev.quatano.managers.AsyncPlayerLoader;
import dev.quatano.managers.ChunkManager;
import dev.quatano.managers.EntityManager;
import dev.quatano.managers.LagSpikeProfiler;
import dev.quatano.managers.MemoryManager;
import dev.quatano.managers.PingGuard;
import dev.quatano.managers.TPSMonitor;
import dev.quatano.managers.WorldFreezeManager;
import dev.quatano.tasks.AutoClearTask;
import dev.quatano.tasks.EntityScanTask;
import dev.quatano.tasks.LagProfilerTask;
import dev.quatano.tasks.MemoryCheckTask;
import dev.quatano.tasks.PingSampleTask;
import dev.quatano.tasks.TPSCheckTask;
import dev.quatano.tasks.WorldFreezeTask;
import dev.quatano.utils.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Quatano — Anti-Lag & Stability Suite
 *
 * Covers: Entity Limiting, Auto Clearing, Chunk Management,
 *         Auto Memory Manager, TPS Monitor, Ping Guard,
 *         Lag Spike Profiler, Anti-Crasher, World Freeze,
 *         Async Player Loader.
 */
public final class Quatano extends JavaPlugin {

    /**
     * Set in onEnable, so getInstance() returns null until the plugin has been enabled.
     */
    private static Quatano instance;

    private EntityManager entityManager;
    private ChunkManager chunkManager;
    private MemoryManager memoryManager;
    private TPSMonitor tpsMonitor;
    private PingGuard pingGuard;
    private EntityListener entityListener;
    private LagSpikeProfiler lagSpikeProfiler;
    private AntiCrasherManager antiCrasherManager;
    private WorldFreezeManager worldFreezeManager;
    private AsyncPlayerLoader asyncPlayerLoader;

    @Override
    public void onEnable() {
        // Assigned before anything else so getInstance() already returns this plugin while the
        // constructors below run.
        instance = this;
        // Writes the bundled config.yml only when none exists yet, and must come before any
        // getConfig() read below.
        saveDefaultConfig();
        Logger.init(this);

        Logger.info("&aStarting &ePerfor&6mancez &av" + getDescription().getVersion() + " &7(Spigot/Paper 1.16 - 1.21)...");

        // Managers are created before the listeners, the command and the tasks, all of which get
        // this plugin and can reach the managers through the getters.
        entityManager = new EntityManager(this);
        chunkManager = new ChunkManager(this);
        memoryManager = new MemoryManager(this);
        tpsMonitor = new TPSMonitor(this);
        pingGuard = new PingGuard(this);
        lagSpikeProfiler = new LagSpikeProfiler(this);
        antiCrasherManager = new AntiCrasherManager(this);
        worldFreezeManager = new WorldFreezeManager(this);
        asyncPlayerLoader = new AsyncPlayerLoader(this);

        entityListener = new EntityListener(this);

        // Only entityListener is kept in a field, so reload() can reach it; the chunk and
        // anti-crasher listeners are registered and not stored.
        getServer().getPluginManager().registerEvents(entityListener, this);
        getServer().getPluginManager().registerEvents(new ChunkListener(this), this);
        getServer().getPluginManager().registerEvents(new AntiCrasherListener(this), this);
        // asyncPlayerLoader is both a manager returned by a getter and a registered event
        // listener.
        getServer().getPluginManager().registerEvents(asyncPlayerLoader, this);

        QuatanoCommand cmd = new QuatanoCommand(this);
        // The command must be declared in plugin.yml; getCommand returns null otherwise.
        getCommand("quatano").setExecutor(cmd);
        getCommand("quatano").setTabCompleter(cmd);

        startTasks();

        Logger.info("&ePerfor&6mancez &aenabled! Protecting your server from lag.");
    }

    @Override
    public void onDisable() {
        // Cancels every scheduler task owned by this plugin, including each repeating task started
        // in startTasks.
        getServer().getScheduler().cancelTasks(this);
        Logger.info("&ePerfor&6mancez &cdisabled.");
    }

    /**
     * Each enabled block uses its interval as both the start delay and the period, so the first
     * run happens one full interval after scheduling. Every flag defaults to true when the key is
     * missing.
     */
    private void startTasks() {
        if (getConfig().getBoolean("entity-limiter.enabled", true)) {
            // Default 1200 ticks is 60 seconds at 20 TPS.
            long i = getConfig().getLong("entity-limiter.scan-interval-ticks", 1200);
            new EntityScanTask(this).runTaskTimer(this, i, i);
            Logger.info("&7Entity scan task started.");
        }

        if (getConfig().getBoolean("auto-clear.enabled", true)) {
            // The setting is in minutes and is converted to ticks; the default 10 becomes 10 × 60
            // × 20 = 12000 ticks.
            long i = getConfig().getLong("auto-clear.interval-minutes", 10) * 60 * 20L;
            new AutoClearTask(this).runTaskTimer(this, i, i);
            Logger.info("&7Auto-clear task started.");
        }

        if (getConfig().getBoolean("memory-manager.enabled", true)) {
            long i = getConfig().getLong("memory-manager.check-interval-ticks", 200);
            new MemoryCheckTask(this).runTaskTimer(this, i, i);
            Logger.info("&7Memory check task started.");
        }

        if (getConfig().getBoolean("tps-monitor.enabled", true)) {
            long i = getConfig().getLong("tps-monitor.check-interval-ticks", 100);
            new TPSCheckTask(this).runTaskTimer(this, i, i);
            Logger.info("&7TPS monitor task started.");
        }

        if (getConfig().getBoolean("ping-guard.enabled", true)) {
            long i = getConfig().getLong("ping-guard.sample-interval-ticks", 200);
            new PingSampleTask(this).runTaskTimer(this, i, i);
            Logger.info("&7Ping guard task started.");
        }

        if (getConfig().getBoolean("lag-spike-profiler.enabled", true)) {
            // Runs every tick, so the profiler measures each tick's gap. No config key sets it.
            new LagProfilerTask(this).runTaskTimer(this, 1L, 1L);
            Logger.info("&7Lag spike profiler started.");
        }

        if (getConfig().getBoolean("world-freeze.enabled", true)) {
            long i = getConfig().getLong("world-freeze.check-interval-ticks", 200);
            new WorldFreezeTask(this).runTaskTimer(this, i, i);
            Logger.info("&7World freeze task started.");
        }
    }

    /**
     * The config is reloaded first so each manager's reload() sees the new values. Tasks are
     * cancelled and restarted last, so a changed interval or a flag switched off applies at once,
     * and no task runs twice.
     */
    public void reload() {
        reloadConfig();
        entityManager.reload();
        chunkManager.reload();
        memoryManager.reload();
        tpsMonitor.reload();
        pingGuard.reload();
        if (entityListener != null) entityListener.reload();
        lagSpikeProfiler.reload();
        antiCrasherManager.reload();
        worldFreezeManager.reload();
        asyncPlayerLoader.reload();
        getServer().getScheduler().cancelTasks(this);
        startTasks();
    }

    public static Quatano getInstance() { return instance; }

    public EntityManager getEntityManager() { return entityManager; }
    public ChunkManager getChunkManager() { return chunkManager; }
    public MemoryManager getMemoryManager() { return memoryManager; }
    public TPSMonitor getTpsMonitor() { return tpsMonitor; }
    public PingGuard getPingGuard() { return pingGuard; }
    public LagSpikeProfiler getLagSpikeProfiler() { return lagSpikeProfiler; }
    public AntiCrasherManager getAntiCrasherManager() { return antiCrasherManager; }
    public WorldFreezeManager getWorldFreezeManager() { return worldFreezeManager; }
    public AsyncPlayerLoader getAsyncPlayerLoader() { return asyncPlayerLoader; }
}
