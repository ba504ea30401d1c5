// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    /**
     * Only two causes, where Paper's enum has many.
     */
    public enum TeleportCause { COMMAND, PLUGIN }

    private final TeleportCause cause;

    public TeleportCause getCause() { return cause; }

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }
}
