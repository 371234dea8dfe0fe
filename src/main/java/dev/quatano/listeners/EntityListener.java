/*
 * Caps how many things a chunk holds as they spawn. A non-player spawn is cancelled once the chunk
 * already has the configured number of non-player entities. When items reach their cap, a new
 * dropped item removes the chunk's item with the lowest entity id instead. Limits come from config
 * in reload, which the constructor calls; both handlers do nothing while the plugin's entity
 * manager is disabled.
 */
package dev.quatano.listeners;

import dev.quatano.Quatano;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;

public class EntityListener implements Listener
{

    private final Quatano plugin;
    private int maxEntitiesPerChunk;
    private int maxItemsPerChunk;

    public EntityListener( Quatano plugin )
    {
        this.plugin = plugin;
        reload();
    }

    public void reload()
    {
        // Defaults of 50 and 30 apply when the keys are absent.
        this.maxEntitiesPerChunk = plugin.getConfig().getInt( "entity-limiter.max-entities-per-chunk", 50 );
        this.maxItemsPerChunk = plugin.getConfig().getInt( "entity-limiter.max-items-per-chunk", 30 );
    }

    @EventHandler( priority = EventPriority.HIGH, ignoreCancelled = true )
    public void onEntitySpawn( EntitySpawnEvent event )
    {
        // Performance: Skip players instantly
        Entity entity = event.getEntity();
        if( entity instanceof Player )
            return;

        if( !plugin.getEntityManager().isEnabled() )
            return;

        // Only the spawning entity's own chunk is counted; neighbouring chunks are not examined.
        Chunk chunk = entity.getLocation().getChunk();

        Entity[] entities = chunk.getEntities();

        // Fewer entities in total than the limit: no need to count
        if( entities.length < maxEntitiesPerChunk )
            return;

        // Count non-player entities
        int count = 0;
        for( Entity e : entities )
        {
            if( e instanceof Player )
                continue;
            count++;
            // With a limit of 50, a chunk of 52 entities with two players reaches count 50 and
            // cancels; with three players the count stops at 49 and the spawn goes ahead.
            if( count >= maxEntitiesPerChunk )
            {
                event.setCancelled( true );
                break;
            }
        }
    }

    @EventHandler( priority = EventPriority.HIGH, ignoreCancelled = true )
    public void onItemSpawn( ItemSpawnEvent event )
    {
        if( !plugin.getEntityManager().isEnabled() )
            return;
        // A limit of zero or below turns eviction off; otherwise any drop into a chunk holding an
        // item would remove one.
        if( maxItemsPerChunk <= 0 )
            return;

        Chunk chunk = event.getEntity().getLocation().getChunk();
        Entity[] entities = chunk.getEntities();

        if( entities.length < maxItemsPerChunk )
            return; // Can't possibly be enough items

        // Count items and find the one with the lowest entity id (the oldest)
        int itemCount = 0;
        Entity oldest = null;

        for( Entity e : entities )
        {
            if( e instanceof Item )
            {
                itemCount++;
                if( oldest == null || e.getEntityId() < oldest.getEntityId() )
                {
                    oldest = e;
                }
            }
        }

        if( itemCount >= maxItemsPerChunk && oldest != null )
        {
            // The spawn event itself is not cancelled, so the new item still appears after the
            // older one is removed.
            oldest.remove();
        }
    }
}
