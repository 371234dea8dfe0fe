package dev.quatano.managers;

import dev.quatano.Quatano;
import dev.quatano.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;

/**
 * Caps entities per loaded chunk. Players and protected entities are never counted toward a limit
 * and never removed.
 */
public class EntityManager {

    private final Quatano plugin;

    // Config values
    private boolean enabled;
    private int maxEntitiesPerChunk;
    /**
     * Zero or below turns item culling off (see the check before the item sort).
     */
    private int maxItemsPerChunk;
    /**
     * Zero or below skips the per-world pre-check, so every non-excluded world is scanned.
     */
    private int minEntitiesBeforeScan;
    private Map<EntityType, Integer> perTypeLimits;
    private List<String> excludedWorlds;
    private Set<EntityType> protectedTypes;

    public EntityManager(Quatano plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Builds fresh collections, so types dropped from the config stop being limited or protected.
     * A per-type value of -1 goes only into protectedTypes, never into perTypeLimits.
     */
    public void reload() {
        enabled = plugin.getConfig().getBoolean("entity-limiter.enabled", true);
        maxEntitiesPerChunk = plugin.getConfig().getInt("entity-limiter.max-entities-per-chunk", 50);
        maxItemsPerChunk = plugin.getConfig().getInt("entity-limiter.max-items-per-chunk", 30);
        minEntitiesBeforeScan = plugin.getConfig().getInt("entity-limiter.min-entities-before-scan", 100);
        excludedWorlds = plugin.getConfig().getStringList("entity-limiter.excluded-worlds");

        // Load per-type limits; a limit of -1 marks the type as protected
        perTypeLimits = new EnumMap<>(EntityType.class);
        protectedTypes = new HashSet<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("entity-limiter.per-type-limits");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                try {
                    // Upper-casing lets config keys be written in lower case. An unknown name
                    // throws IllegalArgumentException, which is logged, and that key is skipped.
                    EntityType type = EntityType.valueOf(key.toUpperCase());
                    int limit = section.getInt(key);
                    if (limit == -1) {
                        protectedTypes.add(type);
                    } else {
                        perTypeLimits.put(type, limit);
                    }
                } catch (IllegalArgumentException ignored) {
                    Logger.warn("Unknown entity type in config: " + key);
                }
            }
        }

        // Load extra protected types
        List<String> protectedList = plugin.getConfig().getStringList("entity-limiter.protected-types");
        for (String key : protectedList) {
            try {
                protectedTypes.add(EntityType.valueOf(key.toUpperCase()));
            } catch (IllegalArgumentException ignored) {
                Logger.warn("Unknown protected entity type in config: " + key);
            }
        }
    }

    /**
     * Culls every loaded chunk of every non-excluded world.
     * Returns the number of removed entities.
     */
    public int scanAndCull() {
        if (!enabled) return 0;
        int removed = 0;

        for (World world : plugin.getServer().getWorlds()) {
            if (excludedWorlds.contains(world.getName())) continue;

            // Skip world if total entities below threshold
            if (minEntitiesBeforeScan > 0) {
                // Counts every entity in the world, players included. A world below the threshold
                // gets no chunk culling at all.
                int totalEntities = world.getEntities().size();
                if (totalEntities < minEntitiesBeforeScan) continue;
            }

            // Only chunks already loaded are visited, so a scan never loads chunks.
            for (Chunk chunk : world.getLoadedChunks()) {
                removed += cullChunk(chunk);
            }
        }
        return removed;
    }

    /**
     * Removes excess items and excess entities per type from a single chunk.
     * Returns the number of removed entities.
     */
    public int cullChunk(Chunk chunk) {
        if (!enabled) return 0;

        Entity[] entities = chunk.getEntities();

        // Skip chunks with only a few entities
        if (entities.length <= 5) return 0;

        int removed = 0;

        // Group entities per type
        Map<EntityType, List<Entity>> byType = new EnumMap<>(EntityType.class);
        List<Entity> items = new ArrayList<>();

        for (Entity e : entities) {
            if (e instanceof Player) continue;
            // Protected entities are left out of the groups, so they never push the others over a
            // limit.
            if (isProtected(e)) continue;

            // Dropped items have their own cap and are never subject to the per-type limits.
            if (e instanceof Item) {
                items.add(e);
            } else {
                byType.computeIfAbsent(e.getType(), k -> new ArrayList<>()).add(e);
            }
        }

        // Item culling — removes the items with the lowest entity ids first
        if (maxItemsPerChunk > 0 && items.size() > maxItemsPerChunk) {
            // Ascending order puts the lowest ids at indices 0 to excess-1.
            Collections.sort(items, new Comparator<Entity>() {
                @Override
                public int compare(Entity a, Entity b) {
                    return Integer.compare(a.getEntityId(), b.getEntityId());
                }
            });
            // For example, 42 items with a cap of 30 gives excess 12, and the 12 lowest ids are
            // removed.
            int excess = items.size() - maxItemsPerChunk;
            for (int i = 0; i < excess; i++) {
                // remove() does not change the list, so indexing by i stays valid.
                items.get(i).remove();
                removed++;
            }
        }

        // Mob culling — removes the entities with the highest entity ids first
        for (Map.Entry<EntityType, List<Entity>> entry : byType.entrySet()) {
            EntityType type = entry.getKey();
            if (protectedTypes.contains(type)) continue;

            List<Entity> list = entry.getValue();
            // A type without its own entry falls back to the global per-chunk limit. A limit of 0
            // removes every unprotected entity of that type.
            int limit = perTypeLimits.containsKey(type)
                    ? perTypeLimits.get(type)
                    : maxEntitiesPerChunk;

            // limit == -1 → no limit (unlimited)
            if (limit == -1) continue;

            if (list.size() <= limit) continue;

            // Descending order is the opposite of item culling, so here the lowest ids survive.
            Collections.sort(list, new Comparator<Entity>() {
                @Override
                public int compare(Entity a, Entity b) {
                    return Integer.compare(b.getEntityId(), a.getEntityId());
                }
            });
            // For example, 60 zombies with a limit of 50 removes the 10 with the highest ids.
            int excess = list.size() - limit;
            for (int i = 0; i < excess; i++) {
                list.get(i).remove();
                removed++;
            }
        }

        return removed;
    }

    /**
     * Checks if an entity is protected from culling:
     * - protected-types from config
     * - with a custom name
     * - tamed
     * - minecarts and boats
     * - leashed
     */
    private boolean isProtected(Entity e) {
        // Protected types from config
        if (protectedTypes.contains(e.getType())) return true;

        // Named entities (name tag) — including NPCs
        if (e.getCustomName() != null && !e.getCustomName().isEmpty()) return true;

        // Tamed animals (wolves, cats, etc.)
        if (e instanceof Tameable) {
            if (((Tameable) e).isTamed()) return true;
        }

        // Vehicles
        if (e instanceof Minecart) return true;
        if (e instanceof Boat) return true;

        // Leashed entities
        if (e instanceof LivingEntity) {
            // Any exception from isLeashed() is treated as not leashed.
            try {
                if (((LivingEntity) e).isLeashed()) return true;
            } catch (Exception ignored) {}
        }

        return false;
    }

    /**
     * Removes all projectiles and experience orbs in every world.
     * Returns the number of removed entities.
     */
    public int clearProjectilesAndOrbs() {
        // Runs even when the limiter is disabled and ignores excluded worlds and protection rules.
        int removed = 0;
        for (World world : plugin.getServer().getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (e instanceof Projectile || e instanceof ExperienceOrb) {
                    e.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    public boolean isEnabled() { return enabled; }
}
