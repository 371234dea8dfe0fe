// Stand-in for the server API.
package org.bukkit.entity;

public interface Tameable {

    boolean isTamed();
}
