// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class PlayerBucketEmptyEvent extends PlayerBucketEvent {
    private final Block block;

    /** {@code block} is where the liquid goes: the clicked block itself when it takes water in. */
    public PlayerBucketEmptyEvent(Player player, Block block, Block clicked, BlockFace face) {
        super(player, clicked, face);
        this.block = block;
    }

    public Block getBlock() { return block; }
}
