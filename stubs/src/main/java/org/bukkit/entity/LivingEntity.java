// Stand-in for the server API.
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {

    private boolean leashed;

    public LivingEntity(EntityType type, Location location) { super(type, location); }

    public boolean isLeashed() { return leashed; }

    /**
     * Bukkit has no such setter and leashes through setLeashHolder.
     */
    public void setLeashed(boolean leashed) { this.leashed = leashed; }
}
