// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package io.papermc.paper.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** An item-carrying mob checks whether it may use a container as its target. */
public class ItemTransportingEntityValidateTargetEvent extends Event {
    private final Entity entity;
    private final Block block;
    private boolean allowed = true;

    public ItemTransportingEntityValidateTargetEvent(Entity entity, Block block) {
        this.entity = entity;
        this.block = block;
    }

    public Entity getEntity() { return entity; }
    public Block getBlock() { return block; }
    public boolean isAllowed() { return allowed; }
    public void setAllowed(boolean allowed) { this.allowed = allowed; }
}
