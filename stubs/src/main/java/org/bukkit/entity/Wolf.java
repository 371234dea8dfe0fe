// Stand-in for the server API: the tameable mob.
package org.bukkit.entity;

import org.bukkit.Location;

public class Wolf extends Mob implements Tameable {

    private boolean tamed;

    public Wolf(EntityType type, Location location) { super(type, location); }

    public boolean isTamed() { return tamed; }

    public void setTamed(boolean tamed) { this.tamed = tamed; }
}
