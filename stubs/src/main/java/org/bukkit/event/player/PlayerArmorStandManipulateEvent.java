// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    @Override
    public ArmorStand getRightClicked() { return (ArmorStand) super.getRightClicked(); }

    /**
     * Paper's constructor also takes the two items and the slots.
     */
    public PlayerArmorStandManipulateEvent(Player player, ArmorStand stand) {
        super(player, stand);
    }
}
