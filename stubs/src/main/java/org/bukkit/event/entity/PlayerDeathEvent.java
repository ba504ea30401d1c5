// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent extends EntityEvent {
    public Player getPlayer() { return (Player) getEntity(); }

    public PlayerDeathEvent(Player player) {
        super(player);
    }
}
