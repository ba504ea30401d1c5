// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockBreakEvent extends BlockEvent {
    private final Player player;

    public Player getPlayer() { return player; }

    public BlockBreakEvent(Block block, Player player) {
        super(block);
        this.player = player;
    }
}
