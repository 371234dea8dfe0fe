/*
 * Checks each job's limits, defaults and special values (0, -1, disabled, excluded, protected) at
 * a finer level than JobsTest. Where one setting has several meanings, the test runs it through
 * the same call with different config values. Most tests call the managers directly, such as
 * cullChunk, scanAndCull and unloadStaleChunks, so the returned counts can be asserted exactly.
 */
package dev.quatano;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Wolf;
import org.junit.jupiter.api.Test;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest extends ServerTest {

    /**
     * Every entity lands at block (0, 64, 0), inside chunk (0, 0), so all of them share one chunk.
     */
    private Entity spawn(EntityType type) {
        return world("world").spawnEntity(new Location(world("world"), 0.5, 64, 0.5), type);
    }

    /**
     * Sorted ids let a test compare which entities of a type survived, not just how many.
     */
    private int[] ids(EntityType type) {
        return world("world").getEntities().stream().filter(e -> e.getType() == type).mapToInt(Entity::getEntityId).sorted().toArray();
    }

    @Test
    void cullingOrderLimitsAndProtections() throws Exception {
        for (int i = 0; i < 8; i++) spawn(EntityType.ITEM);
        int[] items = ids(EntityType.ITEM);
        // "villager" is written in lowercase and still protects VILLAGER. The unknown NOSUCH key
        // is reported on reload and skipped.
        String reload = config("entity-limiter.max-items-per-chunk", 4, "entity-limiter.protected-types", List.of("villager"),
                "entity-limiter.per-type-limits", Map.of("ZOMBIE", 2, "COW", 0, "SKELETON", -1, "WOLF", 0, "BOAT", 0,
                        "MINECART", 0, "NOSUCH", 1));
        assertTrue(reload.contains("Unknown entity type in config: NOSUCH"));
        for (int i = 0; i < 3; i++) spawn(EntityType.ZOMBIE);
        int[] zombies = ids(EntityType.ZOMBIE);
        spawn(EntityType.ZOMBIE).setCustomName("Bob");
        spawn(EntityType.ZOMBIE).setCustomName("Ann");
        for (int i = 0; i < 3; i++) spawn(EntityType.COW);
        ((LivingEntity) spawn(EntityType.COW)).setLeashed(true);
        for (EntityType type : List.of(EntityType.SKELETON, EntityType.VILLAGER, EntityType.WOLF, EntityType.WOLF,
                EntityType.BOAT, EntityType.MINECART)) spawn(type);
        ((Wolf) spawn(EntityType.WOLF)).setTamed(true);
        Chunk chunk = world("world").getChunkAt(0, 0);

        // 4 of the 8 items, 1 of the 3 unnamed zombies, the 3 plain cows and the 2 untamed wolves
        // make 10. The named zombies, the leashed cow, the tamed wolf, the villager, the boat and
        // the minecart all survive, and the skeleton's -1 limit removes nothing.
        assertEquals(4 + 1 + 3 + 2, plugin.getEntityManager().cullChunk(chunk));
        // Items lose their lowest ids (the oldest go), yet the two surviving unnamed zombies are
        // the two lowest, so the newest one above the limit went.
        assertArrayEquals(Arrays.copyOfRange(items, 4, 8), ids(EntityType.ITEM));
        assertEquals(4, ids(EntityType.ZOMBIE).length);
        assertArrayEquals(Arrays.copyOfRange(zombies, 0, 2), Arrays.copyOfRange(ids(EntityType.ZOMBIE), 0, 2));
        for (EntityType type : List.of(EntityType.COW, EntityType.WOLF, EntityType.SKELETON, EntityType.VILLAGER,
                EntityType.BOAT, EntityType.MINECART)) assertEquals(1, ids(type).length, type.name());
    }

    @Test
    void scanSkipsExcludedSparseWorldsAndSmallChunks() throws Exception {
        config("entity-limiter.min-entities-before-scan", 10, "entity-limiter.per-type-limits", Map.of("ZOMBIE", 1),
                "entity-limiter.excluded-worlds", List.of("world_nether"));
        run("spawn world 0 0 ZOMBIE 6", "spawn world_nether 0 0 ZOMBIE 12");
        // The world chunk holds 6 zombies, under the minimum of 10, and the nether is excluded, so
        // the scan removes none.
        assertEquals(0, plugin.getEntityManager().scanAndCull());
        run("spawn world 32 0 ZOMBIE 5");
        config("entity-limiter.min-entities-before-scan", 0, "entity-limiter.excluded-worlds", List.of());
        // Once both filters are lifted, chunk (0, 0) loses 5 of 6 and the nether chunk 11 of 12,
        // while chunk (2, 0) keeps its 5.
        assertEquals(5 + 11, plugin.getEntityManager().scanAndCull());
        assertEquals(5, world("world").getChunkAt(2, 0).getEntities().length);
    }

    @Test
    void spawnLimitsOffWhenDisabled() throws Exception {
        // An item cap of 0 lets all 35 items through. Disabling the limiter then lifts the spawn
        // cap and makes the scan return 0.
        config("entity-limiter.max-items-per-chunk", 0);
        run("spawn world 0 0 ITEM 35");
        assertEquals(35, count("world", EntityType.ITEM));
        config("entity-limiter.enabled", false);
        assertTrue(run("spawn world 16 0 ZOMBIE 55").contains("Spawned 55 ZOMBIE"));
        assertEquals(0, plugin.getEntityManager().scanAndCull());
    }

    @Test
    void antiCrasherMinusOneZeroAndOff() throws Exception {
        run("join Steve 127.0.0.1 50");
        // -1 lifts the chat and sign limits, while 0 book pages cancels any book. With kicking
        // off, Steve stays online through every violation.
        config("anti-crasher.max-chat-length", -1, "anti-crasher.max-sign-line-length", -1,
                "anti-crasher.max-book-pages", 0, "anti-crasher.kick-on-violation", false);
        assertTrue(run("chat Steve " + "x".repeat(300)).contains("<Steve>"));
        assertTrue(run("sign Steve " + "x".repeat(300)).contains("Sign change allowed"));
        assertTrue(run("book Steve a").contains("Book edit cancelled"));
        // A chat limit of 0 cancels even a single character.
        config("anti-crasher.max-chat-length", 0);
        assertFalse(run("chat Steve a").contains("<Steve>"));
        config("anti-crasher.enabled", false);
        assertTrue(run("chat Steve a", "book Steve a").contains("Book edit allowed"));
        assertEquals(1, server.getOnlinePlayers().size());
    }

    @Test
    void criticalTpsActions() throws Exception {
        run("join Admin 10.0.0.3 20", "perm Admin quatano.notify", "spawn world 0 0 ZOMBIE 8");
        // A critical threshold of 20.0 fires with TPS at 20.00. The critical path reduces the view
        // distance, culls the zombies to 2 and warns the console and Admin, and replaces the plain
        // low-TPS warning.
        config("tps-monitor.check-interval-ticks", 1, "tps-monitor.critical-tps-threshold", 20.0,
                "tps-monitor.critical-tps-actions.reduce-view-distance", true, "entity-limiter.min-entities-before-scan", 0,
                "entity-limiter.per-type-limits", Map.of("ZOMBIE", 2));
        tick(1);
        String out = output();
        assertTrue(out.contains("View distance set to 6"));
        assertTrue(out.contains("WARN: CRITICAL: Server TPS is 20.00! Emergency measures active."));
        assertTrue(out.contains("[to Admin] [Performancez] CRITICAL"));
        assertFalse(out.contains("Warning: Server TPS"));
        assertEquals(2, count("world", EntityType.ZOMBIE));
        // With broadcast-warning on, the next critical tick broadcasts instead of logging a WARN
        // line or messaging Admin.
        config("tps-monitor.critical-tps-actions.broadcast-warning", true);
        tick(1);
        out = output();
        assertTrue(out.contains("[broadcast] [Performancez] CRITICAL"));
        assertFalse(out.contains("WARN") || out.contains("[to Admin]"));
    }

    @Test
    void tpsAndPingBands() {
        // Lower bounds are inclusive: 18 and up is green, 15 and up yellow, 10 and up red,
        // anything below dark red. Ping bands follow the same pattern at 100, 200 and 400 ms.
        String[] colors = {"&a", "&e", "&e", "&c", "&c", "&4"};
        double[] tps = {18.0, 17.99, 15.0, 14.99, 10.0, 9.99};
        for (int i = 0; i < tps.length; i++) assertEquals(colors[i], plugin.getTpsMonitor().getTpsColor(tps[i]));
        run("join A 10.0.0.1 99", "join B 10.0.0.2 100", "join C 10.0.0.3 199", "join D 10.0.0.4 200", "join E 10.0.0.5 399",
                "join F 10.0.0.6 400");
        assertEquals("  &7A: &a99ms\n  &7B: &e100ms\n  &7C: &e199ms\n  &7D: &c200ms\n  &7E: &c399ms\n  &7F: &4400ms\n",
                plugin.getPingGuard().getPingSummary());
    }

    @Test
    void pingGuardThresholds() throws Exception {
        run("join Far 10.0.0.1 1000", "join Near 10.0.0.2 10");
        // The average is (1000 + 10) / 2 = 505. A 506 threshold stays silent and 505 warns, so
        // reaching the threshold is enough.
        config("ping-guard.sample-interval-ticks", 1, "ping-guard.warn-avg-ping-ms", 506);
        tick(1);
        assertFalse(output().contains("kicked"));
        config("ping-guard.warn-avg-ping-ms", 505);
        tick(1);
        assertTrue(output().contains("High average server ping detected: 505ms"));
    }

    @Test
    void chunkManagerLimitsAndIdleTime() throws Exception {
        config("chunk-manager.unused-chunk-unload-delay-seconds", 0);
        // Radius 3 loads 49 chunks, and even with a zero delay none of them is unloaded here.
        run("load world 3");
        Thread.sleep(5);
        assertEquals(0, plugin.getChunkManager().unloadStaleChunks());
        // A cap of 10 per world makes the 20-tick task unload every chunk of the world, despite
        // the 300-second delay.
        config("chunk-manager.max-chunks-loaded-per-world", 10, "chunk-manager.unused-chunk-unload-delay-seconds", 300,
                "entity-limiter.scan-interval-ticks", 20);
        tick(20);
        assertEquals(0, world("world").getLoadedChunks().length);
        config("chunk-manager.max-chunks-loaded-per-world", 1500);
        // Under a 1500 cap with the 300-second delay, a fresh load of 169 chunks is not yet stale.
        run("load world 6");
        assertEquals(0, plugin.getChunkManager().unloadStaleChunks());
        // With the manager disabled, a zero delay still unloads nothing.
        config("chunk-manager.enabled", false, "chunk-manager.unused-chunk-unload-delay-seconds", 0);
        Thread.sleep(5);
        assertEquals(0, plugin.getChunkManager().unloadStaleChunks());
    }

    @Test
    void freezeSkipsExcludedWorldsAndReloadThaws() throws Exception {
        World nether = world("world_nether");
        World overworld = world("world");
        // x = 300 falls in chunk 18 (300 >> 4), which is unloaded further down.
        run("spawn world 300 0 ZOMBIE 3");
        // With freeze-time off, only weather stops and the daylight cycle keeps running.
        config("world-freeze.enabled", true, "world-freeze.check-interval-ticks", 1, "world-freeze.freeze-time", false);
        tick(1);
        assertEquals("false", nether.getGameRuleValue("doWeatherCycle"));
        assertEquals("true", nether.getGameRuleValue("doDaylightCycle"));
        // Excluding a frozen world on reload restores its rules at once, without waiting for a
        // tick.
        config("world-freeze.excluded-worlds", List.of("world_nether"));
        assertEquals("true", nether.getGameRuleValue("doWeatherCycle"));
        tick(2);
        assertEquals(List.of("world"), List.copyOf(plugin.getWorldFreezeManager().getFrozenWorlds()));
        assertEquals(3, aiOff(overworld));
        // The old flags are thawed, and with freezing off nothing waits for an evaluation.
        config("world-freeze.enabled", false, "world-freeze.freeze-weather", false);
        assertEquals("true", overworld.getGameRuleValue("doWeatherCycle"));
        assertEquals(0, aiOff(overworld));
        // Mobs whose chunk unloads while frozen keep no AI-off flag when it loads after the thaw.
        config("world-freeze.enabled", true);
        tick(2);
        assertEquals(3, aiOff(overworld));
        overworld.unloadChunk(18, 0, true);
        run("join Steve 127.0.0.1 50");
        tick(1);
        run("tp Steve world 300 0");
        assertEquals(3, count("world", EntityType.ZOMBIE));
        assertEquals(0, aiOff(overworld));
    }

    @Test
    void asyncLoaderThrottleOffAndDisabled() throws Exception {
        // A throttle of -1 turns off the rapid-join check.
        config("async-player-loader.join-throttle-ms", -1);
        assertFalse(run("join Ann 10.0.0.7 30", "join Bob 10.0.0.7 30").contains("Rapid join"));
        // When the loader is disabled, join logging prints nothing either.
        config("async-player-loader.enabled", false, "async-player-loader.join-throttle-ms", 1000, "async-player-loader.log-joins", true);
        assertFalse(run("join Cid 10.0.0.8 30", "join Dee 10.0.0.8 30").contains("AsyncLoader"));
    }

    @Test
    void autoClearWithoutWarningsClearsAtOnce() throws Exception {
        // With no warnings, the clear comes on tick 1200, exactly one interval of 20 ticks a
        // second.
        config("auto-clear.interval-minutes", 1, "auto-clear.countdown-warnings", List.of());
        run("spawn world 40 40 ARROW");
        tick(1200);
        assertTrue(output().contains("Cleared 1 entities/items"));
    }

    @Test
    void profilerHistoryCapAndSnapshotsOff() throws Exception {
        // A 0 ms threshold makes every gap a spike. 25 ticks give only 21 lines, so the history is
        // capped. An interval of -1 disables snapshots, so top stays empty even after 200 ticks.
        config("lag-spike-profiler.spike-threshold-ms", 0, "lag-spike-profiler.chunk-snapshot-interval-ticks", -1);
        run("spawn world 0 0 COW");
        for (int i = 0; i < 25; i++) {
            Thread.sleep(2);
            tick(1);
        }
        assertEquals(21, plugin.getLagSpikeProfiler().getSpikeHistory().split("\n").length);
        tick(200);
        assertTrue(run("quatano top").contains("No chunk data yet."));
    }
}
