// Stand-in for the server API: a player with granted permissions, whose messages the console prints.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends LivingEntity implements CommandSender {

    private final String name;
    private final UUID uniqueId;
    private final int ping;
    private final Set<String> permissions = new HashSet<>();

    public Player(String name, UUID uniqueId, int ping, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.uniqueId = uniqueId;
        this.ping = ping;
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return uniqueId; }

    public int getPing() { return ping; }

    /**
     * Not in Bukkit, which grants permissions through attachments.
     */
    public void addPermission(String permission) { permissions.add(permission); }

    /**
     * Only names added here count, while Bukkit also honours operator status and permission
     * defaults.
     */
    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    @Override
    public void sendMessage(String message) { Bukkit.getServer().print("[to " + name + "] " + message); }

    /** Refused off the main thread. */
    public void kickPlayer(String reason) {
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Kick of " + name + " off the main thread");
        Bukkit.getServer().print(name + " was kicked: " + reason);
        Bukkit.getServer().removePlayer(this);
    }
}
