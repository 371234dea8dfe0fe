// Stand-in for the server API: a loaded 16x16 column of a world and the entities in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

public class Chunk {

    private final World world;
    private final int x, z;
    private boolean forceLoaded;
    final List<Entity> entities = new ArrayList<>();

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getZ() { return z; }

    /** Players included. */
    public Entity[] getEntities() { return entities.toArray(new Entity[0]); }

    public boolean isForceLoaded() { return forceLoaded; }

    public void setForceLoaded(boolean forceLoaded) { this.forceLoaded = forceLoaded; }

    public void addEntity(Entity e) { entities.add(e); }

    public void removeEntity(Entity e) { entities.remove(e); }
}
