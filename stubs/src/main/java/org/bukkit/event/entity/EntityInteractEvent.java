// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class EntityInteractEvent extends EntityEvent {
    private final Block block;

    public Block getBlock() { return block; }

    public EntityInteractEvent(Entity entity, Block block) {
        super(entity);
        this.block = block;
    }
}
