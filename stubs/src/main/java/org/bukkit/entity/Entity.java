// Stand-in for the server API: an entity with an id counting up, a type, a place in a chunk.
package org.bukkit.entity;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {

    private static int nextId = 1;

    private final int id = nextId++;
    private final EntityType type;
    private Location location;
    private Chunk chunk;
    private String customName;
    private boolean dead;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public int getEntityId() { return id; }

    public EntityType getType() { return type; }

    public Location getLocation() { return location; }

    public World getWorld() { return location.getWorld(); }

    public String getCustomName() { return customName; }

    public void setCustomName(String name) { customName = name; }

    public boolean isDead() { return dead; }

    public void remove() {
        dead = true;
        if (chunk != null) chunk.removeEntity(this);
        chunk = null;
    }

    /** Puts an entity saved at its chunk's unload back into that chunk. */
    public void load() {
        dead = false;
        teleport(location);
    }

    /** Moves the entity into the chunk of the new location, loading that chunk. */
    public boolean teleport(Location to) {
        if (chunk != null) chunk.removeEntity(this);
        location = to;
        chunk = to.getChunk();
        chunk.addEntity(this);
        return true;
    }
}
