// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockSpreadEvent extends BlockEvent {
    private final Block source;

    public Block getSource() { return source; }

    public BlockSpreadEvent(Block block, Block source) {
        super(block);
        this.source = source;
    }
}
