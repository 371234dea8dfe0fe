// Stand-in for the server API: a world holding its loaded chunks, and through them its entities and players.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class World {

    private final String name;
    private final Map<Long, Chunk> chunks = new LinkedHashMap<>();
    private final Map<Long, Entity[]> saved = new HashMap<>();
    private final Map<String, String> gameRules = new HashMap<>();
    private boolean storm;

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    /** Loads the chunk with the entities saved at its unload, firing ChunkLoadEvent, when it is not loaded. */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.get(key(x, z));
        if (chunk == null) {
            chunk = new Chunk(this, x, z);
            chunks.put(key(x, z), chunk);
            for (Entity e : saved.getOrDefault(key(x, z), new Entity[0])) e.load();
            Bukkit.getServer().getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
        return chunk;
    }

    public boolean isChunkLoaded(int x, int z) { return chunks.containsKey(key(x, z)); }

    public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    /**
     * Fires ChunkUnloadEvent, then saves the chunk's entities and takes them out of the world;
     * refused for a chunk that is not loaded or holds a player.
     */
    public boolean unloadChunk(int x, int z, boolean save) {
        Chunk chunk = chunks.get(key(x, z));
        if (chunk == null) return false;
        for (Entity e : chunk.entities) {
            if (e instanceof Player) return false;
        }
        Bukkit.getServer().getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        chunks.remove(key(x, z));
        saved.put(key(x, z), chunk.getEntities());
        for (Entity e : chunk.getEntities()) e.remove();
        return true;
    }

    /** Players included. */
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>();
        for (Chunk chunk : chunks.values()) all.addAll(chunk.entities);
        return all;
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity e : getEntities()) {
            if (e instanceof Player) players.add((Player) e);
        }
        return players;
    }

    /**
     * Fires EntitySpawnEvent (ItemSpawnEvent for items) and adds the entity unless the event is
     * cancelled; returns null when it is.
     */
    public Entity spawnEntity(Location location, EntityType type) {
        location.getChunk();
        Entity entity = type.create(location);
        Event event = entity instanceof Item ? new ItemSpawnEvent((Item) entity) : new EntitySpawnEvent(entity);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        entity.teleport(location);
        return entity;
    }

    public void setGameRuleValue(String rule, String value) { gameRules.put(rule, value); }

    public String getGameRuleValue(String rule) { return gameRules.getOrDefault(rule, "true"); }

    public void setStorm(boolean storm) { this.storm = storm; }

    public boolean hasStorm() { return storm; }

    public void setThundering(boolean thundering) {}
}
