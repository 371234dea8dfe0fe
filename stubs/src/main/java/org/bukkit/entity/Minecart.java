// Stand-in for the server API.
package org.bukkit.entity;

import org.bukkit.Location;

public class Minecart extends Entity {

    public Minecart(EntityType type, Location location) { super(type, location); }
}
