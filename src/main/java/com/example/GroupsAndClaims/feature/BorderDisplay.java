package com.example.GroupsAndClaims.feature;

import com.example.GroupsAndClaims.GroupManager;
import com.example.GroupsAndClaims.GroupsAndClaims;
import com.example.GroupsAndClaims.model.ChunkPos;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Particle border showing group and zone boundaries around the player for a
 * configurable number of seconds, in the colors of the map display.
 *
 * Each claimed or zoned chunk shows dust edges only where it meets a different
 * region. Toggling again while it is running turns it off.
 */
public final class BorderDisplay {

    private static final int RADIUS_CHUNKS = 2;
    private static final int STEP = 2; // blocks between particles on an edge line

    private final GroupsAndClaims plugin;
    /**
     * At most one running border task per player UUID. Toggling removes the entry and cancels the
     * task.
     */
    private final Map<UUID, BukkitTask> active = new HashMap<>();

    public BorderDisplay(GroupsAndClaims plugin) {
        this.plugin = plugin;
    }

    /** Toggle the border for a player. Returns true if it was turned on. */
    public boolean toggle(Player player) {
        BukkitTask existing = active.remove(player.getUniqueId());
        if (existing != null) {
            existing.cancel();
            return false;
        }
        // Counts runs at one per 20 ticks. With 10 seconds it draws on values 10 down to 1, which
        // is 10 draws, the first immediately, and stops at 0. The one-element array lets the
        // lambda decrement it.
        final int[] secondsLeft = { plugin.settings().borderSeconds };
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline() || secondsLeft[0]-- <= 0) {
                // The task removes its own map entry when it ends, so the next toggle starts a new
                // border instead of cancelling a finished one.
                BukkitTask t = active.remove(player.getUniqueId());
                if (t != null) t.cancel();
                return;
            }
            draw(player);
        }, 0L, 20L);
        active.put(player.getUniqueId(), task);
        return true;
    }

    public void stopAll() {
        active.values().forEach(BukkitTask::cancel);
        active.clear();
    }

    private void draw(Player player) {
        GroupManager gm = plugin.groups();
        World world = player.getWorld();
        ChunkPos center = ChunkPos.of(player.getLocation());
        double y = player.getLocation().getY() + 1.0;

        for (int dx = -RADIUS_CHUNKS; dx <= RADIUS_CHUNKS; dx++) {
            for (int dz = -RADIUS_CHUNKS; dz <= RADIUS_CHUNKS; dz++) {
                ChunkPos c = center.offset(dx, dz);
                // Regions are compared by reference: the same Group object, or one of the
                // sentinels. An unclaimed neighbor (null) differs from any region, so outer edges
                // are drawn.
                Object region = regionOf(gm, c);
                if (region == null) continue; // unclaimed

                Particle.DustOptions dust =
                        new Particle.DustOptions(colorOf(player, c), 1.5f);
                // Chunk to block coordinate (×16). Chunk -1 starts at block -16.
                int bx = c.x() << 4, bz = c.z() << 4;

                // Edge on the min-z side (north) where the neighbor is a different region.
                if (regionOf(gm, c.offset(0, -1)) != region)
                    line(player, world, dust, bx, bz, 1, 0, y);             // west -> east
                // Edge on the max-z side (south).
                if (regionOf(gm, c.offset(0, 1)) != region)
                    line(player, world, dust, bx, bz + 16, 1, 0, y);
                // Edge on the min-x side (west).
                if (regionOf(gm, c.offset(-1, 0)) != region)
                    line(player, world, dust, bx, bz, 0, 1, y);             // north -> south
                // Edge on the max-x side (east).
                if (regionOf(gm, c.offset(1, 0)) != region)
                    line(player, world, dust, bx + 16, bz, 0, 1, y);
            }
        }
    }

    /**
     * Two distinct sentinels, so safe and neutral zones never compare equal to each other or to a
     * group.
     */
    private static final Object SAFE = new Object();
    private static final Object NEUTRAL = new Object();

    private static Object regionOf(GroupManager gm, ChunkPos c) {
        // Safe beats neutral, and neutral beats ownership, when deciding which edges to draw.
        if (gm.isSafeZone(c)) return SAFE;
        if (gm.isNeutralZone(c)) return NEUTRAL;
        return gm.owner(c);                      // null = unclaimed, else the owning group
    }

    private void line(Player player, World world, Particle.DustOptions dust,
                      int x, int z, int stepX, int stepZ, double y) {
        // i = 0, 2, … 16 gives 9 particles per edge, including both corners.
        for (int i = 0; i <= 16; i += STEP) {
            // Spawned through the Player, so only that player sees the particles.
            player.spawnParticle(Particle.DUST,
                    new Location(world, x + i * stepX, y, z + i * stepZ),
                    1, 0, 0, 0, 0, dust);
        }
    }

    private Color colorOf(Player player, ChunkPos chunk) {
        // value() is the packed RGB int of the named color.
        return Color.fromRGB(plugin.mapDisplay().colorFor(player, chunk).value());
    }
}
