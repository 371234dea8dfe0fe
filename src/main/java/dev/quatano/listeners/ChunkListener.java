package dev.quatano.listeners;

import dev.quatano.Quatano;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Feeds the chunk manager: loaded chunks are marked used, unloaded ones stop being tracked. Unloads
 * also reach the world freeze manager.
 */
public class ChunkListener implements Listener
{

    private final Quatano plugin;

    public ChunkListener( Quatano plugin )
    {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChunkLoad( ChunkLoadEvent event )
    {
        plugin.getChunkManager().markChunkUsed( event.getChunk() );
    }

    @EventHandler
    public void onChunkUnload( ChunkUnloadEvent event )
    {
        plugin.getChunkManager().onChunkUnload( event.getChunk() );
        plugin.getWorldFreezeManager().onChunkUnload( event.getChunk() );
    }
}
