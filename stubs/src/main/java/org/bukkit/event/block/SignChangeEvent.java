// Stand-in for the server API.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/**
 * Bukkit's extends BlockEvent, not PlayerEvent.
 */
public class SignChangeEvent extends PlayerEvent {

    private final String[] lines;

    public SignChangeEvent(Player player, String[] lines) {
        super(player);
        this.lines = lines;
    }

    public String[] getLines() { return lines; }
}
