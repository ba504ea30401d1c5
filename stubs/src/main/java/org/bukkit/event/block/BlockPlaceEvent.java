// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockPlaceEvent extends BlockEvent {
    private final Player player;

    public Block getBlockPlaced() { return getBlock(); }
    public Player getPlayer() { return player; }

    public BlockPlaceEvent(Block placed, Player player) {
        super(placed);
        this.player = player;
    }
}
