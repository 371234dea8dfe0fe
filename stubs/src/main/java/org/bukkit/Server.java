// Stand-in for the Minecraft server: its worlds, players, plug-in manager, scheduler and commands,
// the plug-in loader, and ticks measured for getTPS(). It prints to its console with colour codes
// stripped.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private static final long MINUTE_NANOS = 60_000_000_000L;

    private final File folder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ArrayDeque<Long> tickTimes = new ArrayDeque<>();
    private final Thread mainThread = Thread.currentThread();
    private long started;
    private PrintStream out = System.out;
    private int viewDistance = 10;
    private long lagMillis;
    private int lagTicks;

    /** The console holds every permission. */
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print(message); }
        public boolean hasPermission(String permission) { return true; }
    };

    /** Creates the worlds world and world_nether; plug-in data goes under folder/plugins. */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        for (String name : new String[] {"world", "world_nether"}) worlds.put(name, new World(name));
    }

    /** Reads plugin.yml through the loader, builds its main class, then enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            PluginDescriptionFile description = new PluginDescriptionFile(new Yaml().load(in));
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
            plugins.add(plugin);
            plugin.onEnable();
            return plugin;
        }
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        plugins.clear();
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    public World getWorld(String name) { return worlds.get(name); }

    /** A live view: a player who leaves while it is iterated breaks the iteration. */
    public Collection<Player> getOnlinePlayers() { return Collections.unmodifiableList(players); }

    public Player getPlayer(String name) {
        for (Player p : players) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** Adds the player to the online list and to the chunk of its location. */
    public void addPlayer(Player player) {
        players.add(player);
        player.teleport(player.getLocation());
    }

    public void removePlayer(Player player) {
        players.remove(player);
        player.remove();
    }

    public CommandSender getConsoleSender() { return console; }

    /** The thread that built the server, which ticks it. */
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    public void registerCommand(String label, Command command) { commands.put(label.toLowerCase(), command); }

    public Command getCommand(String label) { return commands.get(label.toLowerCase()); }

    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        return players.size();
    }

    public void setViewDistance(int distance) {
        viewDistance = distance;
        print("View distance set to " + distance);
    }

    public int getViewDistance() { return viewDistance; }

    public void setOut(PrintStream out) { this.out = out; }

    public void print(String text) { out.println(ChatColor.stripColor(text)); }

    /** Each of the next ticks takes millis longer. */
    public void lag(long millis, int ticks) {
        lagMillis = millis;
        lagTicks = ticks;
    }

    /** One server tick: the lag asked for, then the scheduler's due tasks. */
    public void tick() throws InterruptedException {
        if (lagTicks > 0) {
            lagTicks--;
            Thread.sleep(lagMillis);
        }
        long now = System.nanoTime();
        if (tickTimes.isEmpty()) started = now;
        tickTimes.addLast(now);
        while (tickTimes.peekFirst() < now - 15 * MINUTE_NANOS) tickTimes.removeFirst();
        scheduler.tick();
    }

    /** Ticks per second over the last 1, 5 and 15 minutes, since the first tick while shorter. */
    public double[] getTPS() {
        long now = System.nanoTime();
        double[] tps = new double[3];
        int[] minutes = {1, 5, 15};
        for (int i = 0; i < 3; i++) {
            long window = Math.max(Math.min(minutes[i] * MINUTE_NANOS, now - started), 1);
            long ticks = tickTimes.stream().filter(t -> t >= now - window).count();
            tps[i] = ticks * 1e9 / window;
        }
        return tps;
    }
}
