// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half { TOP, BOTTOM }

    Half getHalf();
}
