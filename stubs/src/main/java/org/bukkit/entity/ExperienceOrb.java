// Stand-in for the server API.
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {

    public ExperienceOrb(EntityType type, Location location) { super(type, location); }
}
