// Stand-in for the server API: the base of every event; cancelling is kept here for all of them.
package org.bukkit.event;

public class Event {

    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
