package com.example.GroupsAndClaims.model;

import com.example.GroupsAndClaims.util.Worlds;

import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.World;

/** A group home: an exact position and facing, keyed by world key like {@link ChunkPos}. */
public record HomePos(String world, double x, double y, double z, float yaw, float pitch) {

    public static HomePos of(Location l) {
        return new HomePos(Worlds.key(l.getWorld()), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
    }

    /** The chunk holding this position. Flooring first puts x -0.5 in chunk -1, not 0. */
    public ChunkPos chunk() {
        return new ChunkPos(world, (int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    public HomePos withWorld(String newWorld) {
        return new HomePos(newWorld, x, y, z, yaw, pitch);
    }

    /** Storage form {@code "<world>:<x>:<y>:<z>:<yaw>:<pitch>"}, ':' in the world escaped as '#'. */
    public String serialize() {
        return world.replace(':', '#') + ":" + x + ":" + y + ":" + z + ":" + yaw + ":" + pitch;
    }

    /** Parses {@link #serialize()} output. Returns {@code null} for null or malformed text. */
    public static HomePos parse(String s, Function<String, String> worldResolver) {
        if (s == null) return null;
        String[] p = s.split(":");
        if (p.length != 6) return null;
        try {
            return new HomePos(worldResolver.apply(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]),
                    Double.parseDouble(p[3]), Float.parseFloat(p[4]), Float.parseFloat(p[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The location in the loaded world, or {@code null} when that world is not loaded. */
    public Location toLocation() {
        World w = Worlds.byKey(world);
        return w == null ? null : new Location(w, x, y, z, yaw, pitch);
    }
}
