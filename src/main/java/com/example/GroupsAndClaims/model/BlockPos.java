package com.example.GroupsAndClaims.model;

import com.example.GroupsAndClaims.util.Worlds;

import java.util.function.Function;

import org.bukkit.block.Block;

/** A block coordinate within a world, keyed by world key like {@link ChunkPos}. */
public record BlockPos(String world, int x, int y, int z) {

    public static BlockPos of(Block block) {
        return new BlockPos(Worlds.key(block.getWorld()), block.getX(), block.getY(), block.getZ());
    }

    /** The chunk holding this block. */
    public ChunkPos chunk() {
        return new ChunkPos(world, x >> 4, z >> 4);
    }

    public BlockPos withWorld(String newWorld) {
        return new BlockPos(newWorld, x, y, z);
    }

    /** Same world and one block apart along exactly one axis, so diagonals do not count. */
    public boolean isAdjacentTo(BlockPos other) {
        return world.equals(other.world)
                && Math.abs(x - other.x) + Math.abs(y - other.y) + Math.abs(z - other.z) == 1;
    }

    /** Storage form {@code "<world>:<x>:<y>:<z>"} with ':' inside the world key escaped as '#'. */
    public String serialize() {
        return world.replace(':', '#') + ":" + x + ":" + y + ":" + z;
    }

    /**
     * Parses {@link #serialize()} output. Returns {@code null} unless there are exactly four parts
     * with three integers. Undoing the '#' escape is left to worldResolver.
     */
    public static BlockPos parse(String s, Function<String, String> worldResolver) {
        String[] parts = s.split(":");
        if (parts.length != 4) return null;
        try {
            return new BlockPos(worldResolver.apply(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
