/*
 * Gives each test a fresh temp directory, a StandInServer and a Quatano loaded from it, with all
 * console output captured in one buffer. Tests then use run to type console lines, tick to advance
 * the server and config to edit config.yml and reload. The buffer is read and cleared by output,
 * and run discards anything printed before its own lines, so each call's result holds only its own
 * output.
 */
package dev.quatano;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * Starts the plug-in on the stand-in server, as its jar would be loaded, with the console's output
 * captured.
 */
abstract class ServerTest {

    /**
     * JUnit makes a new directory for each test, so config.yml is written anew on every enable.
     */
    @TempDir
    Path dir;

    StandInServer console;
    Server server;
    Quatano plugin;
    /**
     * Never cleared in start, so the first output() call also returns the enable log.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void start() throws Exception {
        console = new StandInServer(dir.toFile());
        server = console.getServer();
        server.setOut(new PrintStream(out, true));
        plugin = (Quatano) server.loadPlugin(getClass().getClassLoader());
    }

    /** What the console printed since the last call. */
    String output() {
        String text = out.toString();
        out.reset();
        return text;
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        // Clears earlier output so the result holds only what these lines printed.
        output();
        for (String line : lines) console.line(line);
        return output();
    }

    void tick(int ticks) throws InterruptedException {
        // Ticks run back to back with no sleep, so any wall-clock gap must come from the caller.
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /** Sets dotted keys in plugins/Quatano/config.yml, then runs quatano reload and returns its output. */
    @SuppressWarnings("unchecked")
    String config(Object... pathsAndValues) throws Exception {
        Path file = dir.resolve("plugins/Quatano/config.yml");
        Map<String, Object> root = new Yaml().load(Files.readString(file));
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            String[] parts = ((String) pathsAndValues[i]).split("\\.");
            Map<String, Object> section = root;
            // Walks existing sections only: for "entity-limiter.per-type-limits" it fetches the
            // entity-limiter map and puts the value into it. A missing section makes the next
            // lookup fail, and an odd argument count fails on the missing value.
            for (int p = 0; p < parts.length - 1; p++) section = (Map<String, Object>) section.get(parts[p]);
            section.put(parts[parts.length - 1], pathsAndValues[i + 1]);
        }
        Files.writeString(file, new Yaml().dump(root));
        return run("quatano reload");
    }

    World world(String name) {
        return server.getWorld(name);
    }

    long aiOff(World world) {
        // Counts only Mob entities with AI switched off.
        return world.getEntities().stream().filter(e -> e instanceof Mob && !((Mob) e).hasAI()).count();
    }

    long count(String world, EntityType type) {
        return world(world).getEntities().stream().filter(e -> e.getType() == type).count();
    }
}
