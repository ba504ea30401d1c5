// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class EntityPlaceEvent extends EntityEvent {
    private final Player player;

    public Player getPlayer() { return player; }

    public EntityPlaceEvent(Entity entity, Player player) {
        super(entity);
        this.player = player;
    }
}
