// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class BlockIgniteEvent extends BlockEvent {
    /**
     * Bukkit's enum also has causes such as LAVA and FIREBALL, absent here.
     */
    public enum IgniteCause { FLINT_AND_STEEL, ARROW, SPREAD, LIGHTNING }

    private final IgniteCause cause;
    private final Entity ignitingEntity;

    public IgniteCause getCause() { return cause; }
    public Entity getIgnitingEntity() { return ignitingEntity; }
    public Player getPlayer() { return ignitingEntity instanceof Player p ? p : null; }

    public BlockIgniteEvent(Block block, IgniteCause cause, Entity ignitingEntity) {
        super(block);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
    }
}
