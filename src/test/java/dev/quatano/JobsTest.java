/*
 * Each test drives the plug-in only through console lines, reloads and ticks from ServerTest, then
 * reads what the console printed, counts entities or inspects world state. Every test gets a fresh
 * directory, server and plug-in, so no setting or entity carries over between tests. Settings go
 * through config, which rewrites config.yml and reloads, so they apply to the ticks that follow.
 * Where a job measures real time (TPS, spikes, idle chunks), Thread.sleep between ticks supplies
 * the wall-clock gap.
 */
package dev.quatano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** One test a job of the plug-in, started the way a user starts it. */
class JobsTest extends ServerTest {

    /**
     * Checks every part as a substring and prints the whole text on failure, so a missing line is
     * shown with its context; with no parts it always passes.
     */
    private static void assertHas(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), "missing \"" + part + "\" in:\n" + text);
    }

    @Test
    void enableWritesConfigAndStartsTheEnabledTasks() {
        // Nothing has read the buffer since the server started, so this returns everything printed
        // while the plug-in was loaded and enabled.
        String log = output();
        assertTrue(Files.exists(dir.resolve("plugins/Quatano/config.yml")));
        assertFalse(plugin.getDescription().getVersion().contains("$"));
        assertHas(log, "Starting Performancez v" + plugin.getDescription().getVersion(), "Entity scan task started.",
                "Lag spike profiler started.", "Performancez enabled!");
        // World freezing is off in the written defaults, so its task must not start at enable.
        assertFalse(log.contains("World freeze task started."));
    }

    @Test
    void stopCancelsEveryTask() throws Exception {
        assertHas(run("stop"), "Performancez disabled.");
        // While the profiler runs, a 150 ms gap between two ticks is reported as a spike (lag 150
        // does that below). An empty history therefore shows that stop cancelled its task.
        tick(1);
        Thread.sleep(150);
        tick(1);
        assertEquals("&7No lag spikes recorded yet.", plugin.getLagSpikeProfiler().getSpikeHistory());
    }

    @Test
    void helpForEveryoneWithThePermissionOnly() {
        assertHas(run("quatano"), "/pz status");
        assertHas(run("quatano help"), "/pz reload");
        // An unknown subcommand under the pz alias falls back to the same help text as the bare
        // command.
        assertHas(run("pz nosuch"), "/pz crasher");
        run("join Alex 10.0.0.2 40");
        // A player's chat line starting with a slash runs as that player, who lacks the
        // permission, so only the denial is sent and no status is printed.
        String denied = run("chat Alex /quatano status");
        assertHas(denied, "[to Alex] [Performancez] No permission.");
        assertFalse(denied.contains("TPS:"));
    }

    @Test
    void statusCountsPlayersEntitiesAndChunks() throws Exception {
        tick(1);
        // The total of 4 is the three cows plus Steve, since a chunk's entity list includes
        // players.
        String status = run("join Steve 127.0.0.1 50", "spawn world 20 20 COW 3", "quatano status");
        assertHas(status, "Players:        1", "Total entities: 4", "Loaded chunks:  2", "Frozen worlds:  0");
        assertTrue(status.matches("(?s).*TPS: +20\\.00.*Memory: +Used: \\d+MB.*"), status);
    }

    @Test
    void clearlaggCullsAndUnloads() throws Exception {
        // Setting the minimum to 0 makes every chunk eligible, and a zero-second delay with the 5
        // ms sleep makes every tracked chunk stale. The 20 zombies are cut to the ZOMBIE limit of
        // 10, and all 169 chunks of load world 6 (13 by 13, radius 6 around the origin) are
        // unloaded.
        config("entity-limiter.min-entities-before-scan", 0, "entity-limiter.per-type-limits", Map.of("ZOMBIE", 10),
                "chunk-manager.unused-chunk-unload-delay-seconds", 0);
        run("load world 6", "spawn world 0 0 ZOMBIE 20");
        Thread.sleep(5);
        assertHas(run("quatano clearlagg"), "Removed 10 entities, unloaded 169 stale chunks.");
    }

    @Test
    void reloadReachesManagersListenersAndTasks() throws Exception {
        // Each setting is checked through a different part: the crasher command reads the new chat
        // length, the spawn listener caps 5 cows at 2 per chunk, and a 25 threshold above the real
        // 20 with a one-tick interval makes the TPS task warn on the very next tick.
        config("anti-crasher.max-chat-length", 5, "entity-limiter.max-entities-per-chunk", 2,
                "tps-monitor.low-tps-threshold", 25.0, "tps-monitor.check-interval-ticks", 1);
        assertHas(run("quatano crasher"), "Max chat length:  5");
        assertHas(run("spawn world 0 0 COW 5"), "Spawned 2 COW");
        tick(1);
        assertHas(output(), "Server TPS has dropped to 20.00");
    }

    @Test
    void tpsIsMeasuredFromTheServersTicks() throws Exception {
        tick(1);
        // Five ticks 100 ms apart run at about 10 ticks a second. Each of the three averages must
        // land between 9 and 13.5, which leaves room for timing noise.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(100);
            tick(1);
        }
        String tps = run("quatano tps");
        Matcher m = Pattern.compile("(1m|5m|15m) avg: +(\\d+\\.\\d+)").matcher(tps);
        int lines = 0;
        // Counts the averages as it checks them, so exactly three lines (1m, 5m and 15m) must
        // match.
        for (; m.find(); lines++) {
            double value = Double.parseDouble(m.group(2));
            assertTrue(value > 9 && value < 13.5, tps);
        }
        assertEquals(3, lines, tps);
    }

    @Test
    void chunksShowsLoadedAndTracked() {
        // Tracked entries equal the 169 loaded chunks because ChunkListener marks each loaded
        // chunk as used.
        assertHas(run("load world 6", "quatano chunks"), "world: 169 loaded chunks", "world_nether: 0 loaded chunks",
                "Tracked entries: 169");
    }

    @Test
    void memoryShowsTheHeap() {
        assertTrue(run("quatano memory").matches("(?s).*Used: \\d+MB / \\d+MB \\(\\d+%\\).*"));
    }

    @Test
    void pingListsEveryPlayer() {
        assertHas(run("quatano ping"), "No players online.");
        // The empty case prints its own line. Afterwards every joined player is listed with the
        // ping given at join.
        assertHas(run("join Steve 127.0.0.1 50", "join Alex 10.0.0.2 420", "quatano ping"), "Steve: 50ms", "Alex: 420ms");
    }

    @Test
    void topListsTheHeaviestChunksOfTheLastSnapshot() throws Exception {
        run("spawn world 0 0 COW 3", "spawn world 40 0 ZOMBIE");
        // No snapshot has been taken before any tick. After 100 ticks one has, and chunks rank by
        // entity count: x = 40 falls in chunk 2 (40 >> 4), holding the single zombie.
        assertHas(run("quatano top"), "No chunk data yet.");
        tick(100);
        assertHas(run("quatano top"), "Top 2 laggiest chunks:", "#1 world [0, 0] - 3 entities", "#2 world [2, 0] - 1 entities");
    }

    @Test
    void historyHoldsOnlyRealSpikes() throws Exception {
        // Ten ticks 50 ms apart must not be reported as spikes.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            tick(1);
        }
        assertHas(run("quatano history"), "No lag spikes recorded yet.");
        // The 300 ms lag plus the 50 ms sleep make one gap of about 350 ms. The pattern accepts
        // 340 to 399 ms, and splitting on "Spike: " counts exactly one entry.
        run("lag 300");
        Thread.sleep(50);
        tick(1);
        String history = run("quatano history");
        assertEquals(1, history.split("Spike: ").length - 1, history);
        assertTrue(history.matches("(?s).*Spike: 3[4-9]\\dms.*"), history);
    }

    @Test
    void freezeListsFrozenWorlds() throws Exception {
        assertHas(run("quatano freeze"), "No worlds are currently frozen.");
        config("world-freeze.enabled", true);
        tick(200);
        assertHas(run("quatano freeze"), "world (frozen - no players)", "world_nether (frozen - no players)");
    }

    @Test
    void crasherShowsTheSettings() {
        assertHas(run("quatano crasher"), "Enabled:          true", "Max book pages:   100", "Max page length:  256",
                "Max chat length:  256", "Max sign length:  80");
    }

    @Test
    void tabCompletionMatchesTheTypedStart() {
        // Matching is by prefix without regard to case: "C" yields the three subcommands starting
        // with c, in the order shown. A space after a full subcommand yields nothing.
        assertEquals("status", run("complete quatano st").trim());
        assertEquals("clearlagg, chunks, crasher", run("complete pz C").trim());
        assertEquals("", run("complete quatano status ").trim());
    }

    @Test
    void spawnsIntoAFullChunkAreCancelledPlayersNotCounted() {
        run("join Steve 127.0.0.1 50");
        // Only 50 of the 55 zombies are let in, even with Steve already joined.
        assertHas(run("spawn world 0 0 ZOMBIE 55"), "Spawned 50 ZOMBIE");
    }

    @Test
    void itemSpawnRemovesTheOldestItemAtTheLimit() {
        run("spawn world 0 0 ITEM 30");
        // The lowest entity id is taken as the oldest item, so the 31st spawn must remove exactly
        // that one and keep the count at 30.
        int oldest = world("world").getEntities().stream().mapToInt(Entity::getEntityId).min().getAsInt();
        run("spawn world 0 0 ITEM");
        assertEquals(30, count("world", EntityType.ITEM));
        assertTrue(world("world").getEntities().stream().noneMatch(e -> e.getEntityId() == oldest));
    }

    @Test
    void scanTaskCullsEachChunk() throws Exception {
        config("entity-limiter.scan-interval-ticks", 20, "entity-limiter.min-entities-before-scan", 0,
                "entity-limiter.per-type-limits", Map.of("ZOMBIE", 3));
        run("spawn world 0 0 ZOMBIE 6");
        // With a 20-tick scan interval, nothing is culled after 19 ticks and the cull down to 3
        // happens on the 20th.
        tick(19);
        assertEquals(6, count("world", EntityType.ZOMBIE));
        tick(1);
        assertEquals(3, count("world", EntityType.ZOMBIE));
    }

    @Test
    void autoClearAnnouncesEveryWarningThenClears() throws Exception {
        // Traced here, the 60-second warning comes on tick 1220 and the 3-second warning on tick
        // 2360. The clear follows on tick 2420, which is 60 ticks (3 s) after the second warning
        // and 1200 ticks (60 s) after the first.
        config("auto-clear.interval-minutes", 1, "auto-clear.countdown-warnings", List.of(60, 3));
        run("join Steve 127.0.0.1 50", "spawn world 0 0 ITEM", "spawn world 40 40 ITEM", "spawn world 40 40 ARROW",
                "spawn world 40 40 EXPERIENCE_ORB", "spawn world 40 40 FALLING_BLOCK", "spawn world 40 40 ZOMBIE");
        tick(1219);
        assertFalse(output().contains("Lagg clear"));
        tick(1);
        assertHas(output(), "[broadcast] [Performancez] Lagg clear in 60 seconds!");
        tick(1139);
        assertFalse(output().contains("3 seconds"));
        tick(1);
        assertHas(output(), "Lagg clear in 3 seconds!");
        tick(59);
        assertFalse(output().contains("Cleared"));
        tick(1);
        // Three of the six spawns are removed. Since one item, the falling block and the zombie
        // remain, those three are one item, the arrow and the orb.
        assertHas(output(), "[broadcast] [Performancez] Cleared 3 entities/items from the server.");
        assertEquals(1, count("world", EntityType.ITEM));
        assertEquals(1, count("world", EntityType.FALLING_BLOCK));
        assertEquals(1, count("world", EntityType.ZOMBIE));
    }

    @Test
    void idleChunksWithoutNearbyPlayersAreUnloaded() throws Exception {
        config("chunk-manager.unused-chunk-unload-delay-seconds", 0);
        // Of the 169 loaded chunks, 116 go and 53 stay, among them (3, 0) and the force-loaded (6,
        // 6), while (4, 0) is unloaded. The tracked count drops with the unloads.
        run("load world 6", "join Steve 127.0.0.1 50");
        world("world").getChunkAt(6, 6).setForceLoaded(true);
        Thread.sleep(5);
        assertHas(run("quatano clearlagg"), "unloaded 116 stale chunks.");
        assertTrue(world("world").isChunkLoaded(3, 0) && world("world").isChunkLoaded(6, 6));
        assertFalse(world("world").isChunkLoaded(4, 0));
        assertHas(run("quatano chunks"), "world: 53 loaded chunks", "Tracked entries: 53");
    }

    @Test
    void memoryWarningGoesToNotifyHolders() throws Exception {
        run("join Admin 10.0.0.3 20", "perm Admin quatano.notify", "join Guest 10.0.0.4 20");
        // A 0% trigger threshold means any heap use warns on the first check. Only Admin holds
        // quatano.notify, so Guest gets nothing.
        config("memory-manager.gc-trigger-threshold-percent", 0, "memory-manager.log-warnings", true,
                "memory-manager.check-interval-ticks", 1);
        tick(1);
        String out = output();
        assertTrue(out.matches("(?s).*WARN: Memory usage at \\d+% - suggesting GC\\..*"), out);
        assertHas(out, "[to Admin] [Performancez] Memory usage at");
        assertFalse(out.contains("[to Guest]"));
    }

    @Test
    void lowTpsWarnsAndNotifies() throws Exception {
        run("join Admin 10.0.0.3 20", "perm Admin quatano.notify");
        // A threshold of 25 lies above the measured 20.00, so the first check warns both the
        // console and Admin.
        config("tps-monitor.check-interval-ticks", 1, "tps-monitor.low-tps-threshold", 25.0);
        tick(1);
        assertHas(output(), "WARN: Warning: Server TPS has dropped to 20.00.",
                "[to Admin] [Performancez] Warning: Server TPS has dropped to 20.00.");
    }

    @Test
    void pingGuardKicksAndWarns() throws Exception {
        run("join Slow 10.0.0.1 500", "join Fast 10.0.0.2 50", "join Steady 10.0.0.3 600",
                "perm Steady quatano.bypass.entitylimit");
        // Slow (500 ms, over 200) is kicked, while Steady (600 ms) holds the bypass node and
        // stays. The reported average, 383 ms, is (500 + 50 + 600) / 3 truncated, so it still
        // counts both high-ping players.
        config("ping-guard.max-ping-ms", 200, "ping-guard.sample-interval-ticks", 1);
        tick(1);
        String out = output();
        assertHas(out, "Slow was kicked: Disconnected: high ping (500ms).", "WARN: High average server ping detected: 383ms");
        assertFalse(out.contains("Steady was kicked"));
        assertEquals(2, server.getOnlinePlayers().size());
    }

    @Test
    void spikesAreLoggedAndSentWithTheHeaviestChunk() throws Exception {
        run("join Admin 10.0.0.3 20", "perm Admin quatano.notify", "spawn world 0 0 COW 3");
        config("lag-spike-profiler.log-to-console", true, "lag-spike-profiler.notify-admins", true);
        // The 100 ticks first take a chunk snapshot, so the spike report that lag 150 triggers can
        // name the heaviest chunk.
        tick(100);
        run("lag 150");
        tick(1);
        String out = output();
        assertHas(out, "WARN: Spike: ", "[to Admin] [Performancez] Spike: ", "Heaviest chunk: world [0, 0] (4 entities)");
    }

    @Test
    void oversizedDataIsCancelledAndTheSenderKicked() throws Exception {
        run("join Griefer 10.0.0.5 30", "join Writer 10.0.0.6 30", "perm Writer quatano.bypass.anticheat");
        // 300 characters exceed the default 256. The line is cancelled at once, but the kick shows
        // only after the next tick.
        String chat = run("chat Griefer " + "x".repeat(300));
        assertHas(chat, "Anti-Crasher: Griefer triggered violation: oversized chat packet (300 chars)");
        assertFalse(chat.contains("<Griefer>"));
        tick(1);
        assertHas(output(), "Griefer was kicked: You were disconnected for sending invalid data.");
        // The text is split on '|': 100 copies of "p|" plus a final "p" make 101 pages, one over
        // the limit of 100. The 257-character page and the 81-character sign line are each one
        // over their limits.
        assertHas(run("book Writer " + "p|".repeat(100) + "p"), "too many pages (101)", "Book edit cancelled");
        assertHas(run("book Writer " + "y".repeat(257)), "book page too long (257 chars)", "Book edit cancelled");
        assertHas(run("sign Writer a|" + "z".repeat(81) + "|c|d"), "sign line too long (81 chars)", "Sign change cancelled");
        assertHas(run("book Writer a|b", "sign Writer a|b|c|d", "chat Writer hi"), "Book edit allowed", "Sign change allowed",
                "<Writer> hi");
        // Only Griefer was removed, so Writer is the one player still online.
        assertEquals(1, server.getOnlinePlayers().size());
    }

    @Test
    void emptyWorldsFreezeInBatchesAndThawForPlayers() throws Exception {
        World nether = world("world_nether");
        // Five spawns of 50 at x = 0 to 80 put 250 zombies in the nether.
        for (int x = 0; x < 100; x += 20) run("spawn world_nether " + x + " 0 ZOMBIE 50");
        nether.setStorm(true);
        config("world-freeze.enabled", true, "world-freeze.check-interval-ticks", 1);
        // The first tick only switches off the daylight and weather rules and clears the storm. AI
        // is then disabled over the next ticks: 200 on the second tick and the remaining 50 on the
        // third.
        tick(1);
        assertEquals("false", nether.getGameRuleValue("doDaylightCycle"));
        assertEquals("false", nether.getGameRuleValue("doWeatherCycle"));
        assertFalse(nether.hasStorm());
        tick(1);
        assertEquals(200, aiOff(nether));
        tick(1);
        assertEquals(250, aiOff(nether));
        run("join Steve 127.0.0.1 50", "tp Steve world_nether 0 0");
        // Once Steve arrives, the rules return within two ticks, but AI comes back in batches as
        // well: 50 mobs are still off after those ticks and none one tick later.
        tick(2);
        assertEquals("true", nether.getGameRuleValue("doDaylightCycle"));
        assertEquals("true", nether.getGameRuleValue("doWeatherCycle"));
        assertEquals(50, aiOff(nether));
        tick(1);
        assertEquals(0, aiOff(nether));
    }

    @Test
    void joinsArePreloadedAndRapidJoinsWarned() throws Exception {
        config("async-player-loader.log-joins", true);
        // Two joins from the same IP give a single rapid-join warning. Each pre-load is consumed
        // when its data is applied, so none are left afterwards.
        String out = run("join Ann 10.0.0.7 30", "join Bob 10.0.0.7 30");
        assertHas(out, "AsyncLoader: pre-loaded Ann", "AsyncLoader: applied data for Ann (");
        assertEquals(1, out.split("Rapid join from IP: 10.0.0.7 \\(within 1000ms\\)").length - 1, out);
        assertEquals(0, plugin.getAsyncPlayerLoader().getPreloadedCount());
    }

    @Test
    void apiClearsProjectilesAndOrbs() {
        run("spawn world 0 0 ARROW 2", "spawn world 0 0 EXPERIENCE_ORB 3", "spawn world 0 0 ZOMBIE", "spawn world 0 0 ITEM");
        // The two arrows and three orbs are removed, leaving the zombie and the item.
        assertEquals(5, Quatano.getInstance().getEntityManager().clearProjectilesAndOrbs());
        assertEquals(2, world("world").getEntities().size());
    }
}
