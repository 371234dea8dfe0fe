/*
 * Routes chat messages, book edits and sign edits to the anti-crasher manager, and cancels the
 * event whenever the manager reports a violation. Each handler runs at LOWEST priority, so it is
 * called before listeners at higher priorities, and it skips events that are already cancelled.
 * The manager's enabled flag is checked before any content is read.
 */
package dev.quatano.listeners;

import dev.quatano.Quatano;
import dev.quatano.managers.AntiCrasherManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerEditBookEvent;

public class AntiCrasherListener implements Listener
{

    /**
     * Fetched once at construction, so this listener keeps using the manager the plugin held at
     * that time.
     */
    private final AntiCrasherManager manager;

    public AntiCrasherListener( Quatano plugin )
    {
        this.manager = plugin.getAntiCrasherManager();
    }

    @EventHandler( priority = EventPriority.LOWEST, ignoreCancelled = true )
    public void onChat( AsyncPlayerChatEvent event )
    {
        if( !manager.isEnabled() )
            return;

        // Any kick by the manager follows on the main thread; cancelling drops the message.
        if( manager.checkChat( event.getPlayer(), event.getMessage() ) )
        {
            event.setCancelled( true );
        }
    }

    @EventHandler( priority = EventPriority.LOWEST, ignoreCancelled = true )
    public void onBookEdit( PlayerEditBookEvent event )
    {
        if( !manager.isEnabled() )
            return;

        // The pages come from the edited book's new metadata, so the proposed content is checked
        // rather than the old one.
        if( manager.checkBook( event.getPlayer(), event.getNewBookMeta().getPages() ) )
        {
            event.setCancelled( true );
        }
    }

    @EventHandler( priority = EventPriority.LOWEST, ignoreCancelled = true )
    public void onSignChange( SignChangeEvent event )
    {
        if( !manager.isEnabled() )
            return;

        if( manager.checkSign( event.getPlayer(), event.getLines() ) )
        {
            event.setCancelled( true );
        }
    }
}
