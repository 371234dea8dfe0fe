// Stand-in for the Minecraft server that hosts the plug-in: loads it from its jar, ticks 20 times a
// second on the main thread and runs the console lines read on another thread between ticks.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.meta.BookMeta;

public class StandInServer {

    private final Server server;
    private boolean running = true;

    public StandInServer(File folder) {
        server = new Server(folder);
    }

    public Server getServer() { return server; }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(new File("."));
        s.server.loadPlugin(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (s.running) {
            s.server.tick();
            next = Math.max(next + 50_000_000L, System.nanoTime());
            String line;
            while (s.running && (line = lines.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) s.line(line);
        }
    }

    /** Runs one console line; see the README for the lines. */
    public void line(String line) {
        String[] a = line.trim().split(" +");
        String[] text = line.trim().split(" +", 3);
        try {
            switch (a[0]) {
                case "complete" -> {
                    String[] words = line.replaceFirst("^\\s*complete\\s+", "").split(" ", -1);
                    Command command = command(words[0]);
                    server.print(String.join(", ", command.tabComplete(server.getConsoleSender(), words[0], Arrays.copyOfRange(words, 1, words.length))));
                }
                case "join" -> {
                    UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[1]).getBytes(StandardCharsets.UTF_8));
                    // The outcome of this pre-login event is never read, so the player joins even
                    // when a plug-in disallows the login; a real server refuses the connection
                    // then.
                    call(new AsyncPlayerPreLoginEvent(a[1], InetAddress.getByName(a[2]), id));
                    Player player = new Player(a[1], id, Integer.parseInt(a[3]), at(server.getWorld("world"), "0", "0"));
                    server.addPlayer(player);
                    call(new PlayerJoinEvent(player));
                    server.print(a[1] + " joined the game");
                }
                case "quit" -> {
                    // Removal fires no PlayerQuitEvent, whereas a real server calls that event for
                    // plug-ins before the player leaves.
                    server.removePlayer(player(a[1]));
                    server.print(a[1] + " left the game");
                }
                case "perm" -> player(a[1]).addPermission(a[2]);
                case "chat" -> {
                    Player player = player(text[1]);
                    // Chat events run on a thread of their own, as a server's do; the console waits for it.
                    if (text[2].startsWith("/")) {
                        // Slash lines go straight to the command without a
                        // PlayerCommandPreprocessEvent, which a real server fires first so that
                        // plug-ins can cancel or rewrite the command.
                        dispatch(player, text[2].substring(1));
                    } else if (!CompletableFuture.supplyAsync(() -> call(new AsyncPlayerChatEvent(player, text[2]))).join().isCancelled()) {
                        server.print("<" + player.getName() + "> " + text[2]);
                    }
                }
                case "book" -> server.print("Book edit " + outcome(call(new PlayerEditBookEvent(player(text[1]), new BookMeta(List.of(text[2].split("\\|", -1)))))));
                case "sign" -> server.print("Sign change " + outcome(call(new SignChangeEvent(player(text[1]), text[2].split("\\|", -1)))));
                case "tp" -> player(a[1]).teleport(at(world(a[2]), a[3], a[4]));
                case "spawn" -> {
                    World world = world(a[1]);
                    int added = 0;
                    for (int i = 0; i < (a.length > 5 ? Integer.parseInt(a[5]) : 1); i++) {
                        Entity entity = world.spawnEntity(at(world, a[2], a[3]), EntityType.valueOf(a[4].toUpperCase()));
                        if (entity == null) continue;
                        added++;
                        if (a.length > 6) entity.setCustomName(a[6]);
                    }
                    server.print("Spawned " + added + " " + a[4].toUpperCase());
                }
                case "load" -> {
                    World world = world(a[1]);
                    int r = Integer.parseInt(a[2]);
                    for (int x = -r; x <= r; x++) {
                        for (int z = -r; z <= r; z++) world.getChunkAt(x, z);
                    }
                    server.print(world.getName() + ": " + world.getLoadedChunks().length + " chunks loaded");
                }
                case "lag" -> server.lag(Long.parseLong(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1);
                case "info" -> {
                    for (World w : server.getWorlds()) {
                        Map<String, Integer> types = new TreeMap<>();
                        int aiOff = 0;
                        for (Entity e : w.getEntities()) {
                            types.merge(e.getType().name(), 1, Integer::sum);
                            if (e instanceof Mob && !((Mob) e).hasAI()) aiOff++;
                        }
                        server.print(w.getName() + ": players " + w.getPlayers().size() + ", chunks " + w.getLoadedChunks().length
                                + ", entities " + types + ", AI off " + aiOff + ", doDaylightCycle " + w.getGameRuleValue("doDaylightCycle")
                                + ", doWeatherCycle " + w.getGameRuleValue("doWeatherCycle") + ", storm " + w.hasStorm());
                    }
                    server.print("View distance " + server.getViewDistance());
                }
                case "stop" -> {
                    server.disablePlugins();
                    running = false;
                }
                default -> dispatch(server.getConsoleSender(), line.trim());
            }
        } catch (Exception e) {
            server.print("Error: " + e);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" +");
        command(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private Command command(String label) {
        Command command = server.getCommand(label);
        if (command == null) throw new IllegalArgumentException("Unknown command " + label);
        return command;
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " online");
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("No world " + name);
        return world;
    }

    private static Location at(World world, String blockX, String blockZ) {
        // Every location is put at height 64, in the middle of the block, whatever the terrain; a
        // real server would give the actual spawn or ground height.
        return new Location(world, Integer.parseInt(blockX) + 0.5, 64, Integer.parseInt(blockZ) + 0.5);
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private static String outcome(Event event) { return event.isCancelled() ? "cancelled" : "allowed"; }
}
