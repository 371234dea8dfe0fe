// Stand-in for the server API: static calls handed to the one running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static void setServer(Server s) { server = s; }

    public static Server getServer() { return server; }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }

    /** Looked up by reflection: sets and prints the server's view distance. */
    public static void setViewDistance(int distance) { server.setViewDistance(distance); }
}
