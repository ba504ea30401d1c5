// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.player;

import org.bukkit.block.Lectern;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTakeLecternBookEvent extends PlayerEvent implements Cancellable {
    private final Lectern lectern;

    /**
     * Paper's event also gives the book taken.
     */
    public Lectern getLectern() { return lectern; }

    public PlayerTakeLecternBookEvent(Player player, Lectern lectern) {
        super(player);
        this.lectern = lectern;
    }
}
