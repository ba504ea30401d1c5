// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A position in a world; equal to any block at the same world and coordinates. */
public interface Block {
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    Block getRelative(BlockFace face);
    Block getRelative(BlockFace face, int distance);
    BlockState getState(boolean useSnapshot);
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
}
