// Stand-in for the server API.
package org.bukkit.entity;

import org.bukkit.Location;

public class Mob extends LivingEntity {

    private boolean ai = true;

    public Mob(EntityType type, Location location) { super(type, location); }

    /**
     * Bukkit declares setAI and hasAI on LivingEntity, not on Mob.
     */
    public void setAI(boolean ai) { this.ai = ai; }

    public boolean hasAI() { return ai; }
}
