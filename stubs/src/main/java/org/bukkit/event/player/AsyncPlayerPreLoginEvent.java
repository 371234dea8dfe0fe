// Stand-in for the server API.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.Event;

/**
 * There is no login result here, while Bukkit refuses a login through disallow rather than by
 * cancelling.
 */
public class AsyncPlayerPreLoginEvent extends Event {

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public String getName() { return name; }

    public InetAddress getAddress() { return address; }

    public UUID getUniqueId() { return uniqueId; }
}
