/*
 * Draws a sidebar map of claim state for the chunks around a player, with the facing direction at
 * the top, and sends an action-bar message when the player enters a different zone. update is the
 * entry point: it redraws only when the player's chunk or facing quarter has changed, or when
 * forced, and sends the zone message only when the zone key changes. refreshNear forces updates
 * for players whose map covers changed chunks. Per-player caches hold the last chunk, rotation and
 * zone, while hidden holds players who turned the map off.
 */
package com.example.GroupsAndClaims.feature;

import com.example.GroupsAndClaims.GroupManager;
import com.example.GroupsAndClaims.GroupsAndClaims;
import com.example.GroupsAndClaims.model.ChunkPos;
import com.example.GroupsAndClaims.model.Group;
import com.example.GroupsAndClaims.util.Text;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The 9x9 zone map, shown as a sidebar grid around the player's chunk and rotated by the player's facing.
 */
public final class MapDisplay {
    public static final int RADIUS = 4;
    /**
     * Grid width and height in chunks: 9 for a radius of 4.
     */
    private static final int SIZE = RADIUS * 2 + 1;
    /**
     * One character per row, giving each sidebar line a distinct prefix; it holds enough
     * characters for SIZE rows.
     */
    private static final String ROW_KEYS = "0123456789abcdef";
    private final GroupsAndClaims plugin;
    /**
     * Players who turned the map off; absence means shown, so players see the map by default.
     */
    private final Set<UUID> hidden = new HashSet<>();
    private final Map<UUID, Integer> lastRotation = new HashMap<>();
    private final Map<UUID, ChunkPos> lastChunk = new HashMap<>();
    private final Map<UUID, String> lastZone = new HashMap<>();

    public MapDisplay(GroupsAndClaims plugin) {
        this.plugin = plugin;
    }

    public boolean isShown(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    public boolean toggle(Player player) {
        // Returns true when a hidden map is shown again, and forces a draw because the cached view
        // may be stale.
        if (hidden.remove(player.getUniqueId())) {
            update(player, true);
            return true;
        }
        hidden.add(player.getUniqueId());
        // Hiding swaps in a new empty scoreboard, which removes the sidebar.
        player.setScoreboard(Bukkit.getScoreboardManager().getNewScoreboard());
        return false;
    }

    /**
     * hidden is left alone, so the player's choice outlives this cleanup.
     */
    public void forget(Player player) {
        UUID id = player.getUniqueId();
        lastRotation.remove(id);
        lastChunk.remove(id);
        lastZone.remove(id);
    }

    /**
     * Refreshes the view and zone message for a player.
     *
     * @param force redraws/re-sends even when the view did not change
     */
    public void update(Player player, boolean force) {
        UUID id = player.getUniqueId();
        ChunkPos chunk = ChunkPos.of(player.getLocation());
        int rotation = rotation(player.getLocation().getYaw());
        if (isShown(player) && (force || !chunk.equals(lastChunk.get(id))
                || !Integer.valueOf(rotation).equals(lastRotation.get(id)))) {
            draw(player, chunk, rotation);
        }
        // The caches update even when nothing was drawn or the map is hidden, so the next
        // comparison uses the player's real position.
        lastChunk.put(id, chunk);
        lastRotation.put(id, rotation);
        String zone = zoneKey(player, chunk);
        // The zone key includes the owner's name, so walking from one group's claim into another's
        // sends the message again even though both are claimed.
        if (force || !zone.equals(lastZone.get(id))) {
            lastZone.put(id, zone);
            player.sendActionBar(plugin.messages().get(zoneMessage(player, chunk),
                    "color", Text.amp(colorFor(player, chunk)), "group", zoneGroupName(chunk)));
        }
    }

    /** Refreshes the map of every player standing near any of the changed chunks. */
    public void refreshNear(Collection<ChunkPos> changed) {
        if (changed.isEmpty()) {
            return;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            ChunkPos here = ChunkPos.of(p.getLocation());
            for (ChunkPos c : changed) {
                // A changed chunk is visible when it lies in the player's world within RADIUS
                // chunks on both axes, which is exactly the square that is drawn.
                if (c.world().equals(here.world())
                        && Math.abs(c.x() - here.x()) <= RADIUS && Math.abs(c.z() - here.z()) <= RADIUS) {
                    update(p, true);
                    // One forced update per player is enough, however many changed chunks are in
                    // view.
                    break;
                }
            }
        }
    }

    /** Rotation steps (0..3) from the snapped player yaw: 0 south, 1 west, 2 north, 3 east. */
    private static int rotation(float yaw) {
        // Snaps to the nearest quarter turn; Java's % keeps the sign, so yaw -90 gives -1,
        // corrected to 3, and yaw 170 rounds to 2.
        int r = Math.round(yaw / 90f) % 4;
        return r < 0 ? r + 4 : r;
    }

    /** Draws the map grid rotated by the player's facing, marking the player's chunk and the chunk ahead. */
    private void draw(Player player, ChunkPos center, int rotation) {
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective objective = board.registerNewObjective("claimMap",
                Criteria.DUMMY, plugin.messages().get("map.title"));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        // The chunk one step ahead: facing south is +z, west is -x, north is -z, east is +x.
        ChunkPos front = switch (rotation) {
            case 0 -> center.offset(0, 1);
            case 1 -> center.offset(-1, 0);
            case 2 -> center.offset(0, -1);
            default -> center.offset(1, 0);
        };
        // For south and north the column order is reversed so that the player's left and right
        // appear on the correct sides.
        boolean flip = rotation == 0 || rotation == 2;
        int row = 0;
        for (int dy = -RADIUS; dy <= RADIUS; dy++) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < SIZE; i++) {
                int dx = flip ? RADIUS - i : -RADIUS + i;
                int rotX;
                int rotY;
                switch (rotation) {
                    // Trace for rotation 0: the top row (dy = -4) maps to rotY = 4, four chunks
                    // south, and column 0 maps to dx = 4, four chunks east, which is on the left
                    // of a player facing south.
                    case 0 -> { rotX = dx; rotY = -dy; }
                    case 1 -> { rotX = dy; rotY = -dx; }
                    case 2 -> { rotX = -dx; rotY = dy; }
                    default -> { rotX = -dy; rotY = dx; }
                }
                ChunkPos target = center.offset(rotX, rotY);
                boolean isCenter = target.equals(center);
                boolean isFront = target.equals(front);
                // Three symbols mark the player's chunk, the chunk ahead and all others; the color
                // shows ownership.
                String symbol = isCenter ? "\u2588" : (isFront ? "\u2593" : "\u2592");
                line.append(Text.section(colorFor(player, target))).append(symbol);
            }
            // Scoreboard entries are keyed by their text, so without the row prefix two identical
            // rows would merge into one line.
            String entry = "\u00a7" + ROW_KEYS.charAt(row) + "\u00a7r" + line;
            // Sidebar lines sort by score from high to low, so row 0 gets 8 and is shown at the
            // top.
            objective.getScore(entry).setScore(SIZE - 1 - row);
            row++;
        }
        // Each draw installs a new scoreboard, replacing whatever scoreboard the player had.
        player.setScoreboard(board);
    }

    public NamedTextColor colorFor(Player player, ChunkPos chunk) {
        GroupManager gm = plugin.groups();
        // Checked in order: safe zone, neutral zone, unclaimed, own group, ally, then any other
        // group.
        if (gm.isSafeZone(chunk)) {
            return NamedTextColor.BLUE;
        }
        if (gm.isNeutralZone(chunk)) {
            return NamedTextColor.GOLD;
        }
        Group owner = gm.owner(chunk);
        if (owner == null) {
            return NamedTextColor.DARK_GRAY;
        }
        Group mine = gm.of(player.getUniqueId());
        if (mine == owner) {
            return NamedTextColor.GREEN;
        }
        if (owner.isAlliedWith(mine)) {
            return NamedTextColor.LIGHT_PURPLE;
        }
        return NamedTextColor.YELLOW;
    }

    private String zoneMessage(Player player, ChunkPos chunk) {
        GroupManager gm = plugin.groups();
        if (gm.isSafeZone(chunk)) {
            return plugin.combat().inCombat(player) ? "zone.safe-in-combat" : "zone.safe";
        }
        if (gm.isNeutralZone(chunk)) {
            return "zone.neutral";
        }
        return gm.owner(chunk) == null ? "zone.wilderness" : "zone.claimed";
    }

    private String zoneKey(Player player, ChunkPos chunk) {
        Group owner = plugin.groups().owner(chunk);
        // Message key plus owner name, used only to detect zone changes.
        return zoneMessage(player, chunk) + (owner == null ? "" : ":" + owner.name());
    }

    private String zoneGroupName(ChunkPos chunk) {
        Group owner = plugin.groups().owner(chunk);
        return owner == null ? "" : owner.name();
    }
}
