// Stand-in for the server API.
package org.bukkit.entity;

import org.bukkit.Location;

public class Boat extends Entity {

    public Boat(EntityType type, Location location) { super(type, location); }
}
