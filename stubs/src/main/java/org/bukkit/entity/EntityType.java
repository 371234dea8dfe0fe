// Stand-in for the server API: the entity types that the console and tests spawn.
package org.bukkit.entity;

import java.util.function.BiFunction;

import org.bukkit.Location;

public enum EntityType {
    ZOMBIE(Mob::new), SKELETON(Mob::new), COW(Mob::new), VILLAGER(Mob::new), WOLF(Wolf::new),
    ITEM(Item::new), ARROW(Projectile::new), EXPERIENCE_ORB(ExperienceOrb::new),
    /**
     * Only these types exist here, while Bukkit's enum lists every entity type.
     */
    FALLING_BLOCK(FallingBlock::new), BOAT(Boat::new), MINECART(Minecart::new), PLAYER(null);

    private final BiFunction<EntityType, Location, Entity> factory;

    EntityType(BiFunction<EntityType, Location, Entity> factory) {
        this.factory = factory;
    }

    public Entity create(Location location) {
        if (factory == null) throw new IllegalArgumentException(this + " cannot be spawned");
        return factory.apply(this, location);
    }
}
