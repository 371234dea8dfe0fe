// Stand-in for the server API.
package org.bukkit.entity;

import org.bukkit.Location;

public class Item extends Entity {

    public Item(EntityType type, Location location) { super(type, location); }
}
