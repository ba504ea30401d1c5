package com.example.GroupsAndClaims.model;

import com.example.GroupsAndClaims.util.Worlds;

import java.util.function.Function;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * A chunk coordinate within a world.
 *
 * <p>The {@link #world()} string is the world's key (see {@link com.example.GroupsAndClaims.util.Worlds}),
 * e.g. {@code "minecraft:overworld"}, so positions can be stored and compared
 * without holding references to loaded worlds.
 */
public record ChunkPos(String world, int x, int z) {

    /** The position of {@code chunk}. */
    public static ChunkPos of(Chunk chunk) {
        return new ChunkPos(Worlds.key(chunk.getWorld()), chunk.getX(), chunk.getZ());
    }

    /** The position of the chunk containing {@code location}. */
    public static ChunkPos of(Location location) {
        // >> 4 floors toward negative infinity, so block x -1 maps to chunk -1 and -17 to -2.
        // Dividing by 16 would put -1 in chunk 0.
        return new ChunkPos(Worlds.key(location.getWorld()),
                location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /** The position of the chunk containing {@code block}. */
    public static ChunkPos of(Block block) {
        return new ChunkPos(Worlds.key(block.getWorld()), block.getX() >> 4, block.getZ() >> 4);
    }

    /** The neighbouring chunk {@code dx}/{@code dz} chunks away. */
    public ChunkPos offset(int dx, int dz) {
        return new ChunkPos(world, x + dx, z + dz);
    }

    /** The same chunk coordinates in another world. */
    public ChunkPos withWorld(String newWorld) {
        return new ChunkPos(newWorld, x, z);
    }

    /**
     * Storage form {@code "<world>:<x>:<z>"} with ':' inside the world key escaped as '#'.
     */
    public String serialize() {
        // Example: world "minecraft:overworld", x 10, z -4 gives "minecraft#overworld:10:-4".
        return world.replace(':', '#') + ":" + x + ":" + z;
    }

    /**
     * Parses {@link #serialize()} output. Returns {@code null} for malformed entries.
     *
     * @param worldResolver maps the stored world part back to a world key
     */
    public static ChunkPos parse(String s, Function<String, String> worldResolver) {
        // Exactly three parts are expected. A world part that still holds ':' or a missing field
        // makes the entry malformed. Undoing the '#' escape is left to worldResolver.
        String[] parts = s.split(":");
        if (parts.length != 3) return null;
        try {
            return new ChunkPos(worldResolver.apply(parts[0]),
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
