package com.example.GroupsAndClaims.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.inventory.InventoryHolder;

/** Block classification. {@link #chestFamily} normalizes every copper chest
  * (any oxidation stage) to one password family by matching the
  * "COPPER_CHEST" substring rather than a fixed list. */
public final class Blocks {
    private Blocks() {}

    /** Block types protected by default (the chest/door lock target list).
      * Built on enum-name suffixes so every copper/wood variant is covered. */
    public static boolean isProtected(Material m) {
        // Matching on the enum name lets new constants that share a suffix, such as further copper
        // or wood variants, be covered with no change here.
        String n = m.name();
        return m == Material.ARMOR_STAND
                || n.endsWith("CHEST")            // chest, trapped chest, all copper chests
                || n.endsWith("SHULKER_BOX")
                || m == Material.FURNACE || m == Material.BLAST_FURNACE || m == Material.SMOKER
                || m == Material.BARREL || m == Material.DISPENSER || m == Material.DROPPER
                || m == Material.HOPPER || m == Material.BREWING_STAND || m == Material.CRAFTER
                || n.endsWith("_BED")
                || isDoorLike(m)
                // interactive / content blocks
                || m == Material.REPEATER || m == Material.COMPARATOR
                || m == Material.DAYLIGHT_DETECTOR || m == Material.NOTE_BLOCK
                || m == Material.ENCHANTING_TABLE || m == Material.BEACON
                || m == Material.JUKEBOX || m == Material.BELL
                || m == Material.RESPAWN_ANCHOR || m == Material.LODESTONE
                || m == Material.LECTERN || m == Material.COMPOSTER
                || m == Material.CAULDRON || m == Material.WATER_CAULDRON
                || m == Material.LAVA_CAULDRON || m == Material.POWDER_SNOW_CAULDRON
                // anvils and stored-content storage
                || m == Material.ANVIL || m == Material.CHIPPED_ANVIL || m == Material.DAMAGED_ANVIL
                || m == Material.BEEHIVE || m == Material.BEE_NEST
                || m == Material.CHISELED_BOOKSHELF || n.endsWith("_SHELF")
                // placed displays: copper golem statues, decorated pots, item frames
                || n.endsWith("GOLEM_STATUE") || m == Material.DECORATED_POT
                || m == Material.ITEM_FRAME || m == Material.GLOW_ITEM_FRAME
                // signs
                || Tag.ALL_SIGNS.isTagged(m);
    }

    /**
     * Doors, trapdoors, fence gates, buttons and levers. None of these hold an inventory. Only
     * doors are paired by withCompanions.
     */
    public static boolean isDoorLike(Material m) {
        return Tag.DOORS.isTagged(m) || Tag.TRAPDOORS.isTagged(m)
                || Tag.FENCE_GATES.isTagged(m) || Tag.BUTTONS.isTagged(m)
                || m == Material.LEVER;
    }

    /** True for every chest variant (incl. copper oxidation stages and trapped
      * chests). Excludes ender chests (personal, no lock). */
    public static boolean isChestType(Material m) {
        // ENDER_CHEST also ends in "CHEST", so it has to be excluded explicitly. For example,
        // TRAPPED_CHEST passes and ENDER_CHEST fails.
        return m.name().endsWith("CHEST") && !m.name().endsWith("ENDER_CHEST");
    }

    /** Stable family key so a password opens every copper chest together:
      * all copper chest variants collapse to one key, other chests stay per-type. */
    public static String chestFamily(Material m) {
        // Any name containing COPPER_CHEST, including the oxidized variants, becomes
        // "COPPER_CHEST". CHEST and TRAPPED_CHEST keep their own names, so they stay separate
        // families.
        return m.name().contains("COPPER_CHEST") ? "COPPER_CHEST" : m.name();
    }

    /** The block plus any block that belongs as one unit with it: the other
      * half of a door, or the other side of a double chest. The chest state is
      * fetched without a snapshot so it reflects the current world. */
    public static List<Block> withCompanions(Block block) {
        // The given block is always first. The list holds at most two entries.
        List<Block> out = new ArrayList<>(2);
        out.add(block);
        Material type = block.getType();
        if (Tag.DOORS.isTagged(type)) {
            BlockData data = block.getBlockData();
            if (data instanceof Door door) {
                // A top half looks down for its partner and a bottom half looks up.
                Block other = block.getRelative(door.getHalf() == Bisected.Half.TOP
                        ? BlockFace.DOWN : BlockFace.UP);
                // The partner is added only if it is still a door, so a half whose other half is
                // gone returns only itself.
                if (Tag.DOORS.isTagged(other.getType())) out.add(other);
            }
        } else if (isChestType(type)) {
            // Passing false returns the live state rather than a copy, so a chest just joined or
            // split is seen as it is now.
            BlockState fresh = block.getState(false);
            if (fresh instanceof Chest chest) {
                InventoryHolder holder = chest.getInventory().getHolder(false);
                if (holder instanceof DoubleChest dc) {
                    for (InventoryHolder side : new InventoryHolder[] {
                            dc.getLeftSide(false), dc.getRightSide(false) }) {
                        if (side instanceof Chest c) {
                            Block b = c.getBlock();
                            // One of the two sides is the given block itself. Skipping it keeps
                            // the block from being listed twice.
                            if (!b.equals(block)) out.add(b);
                        }
                    }
                }
            }
        }
        return out;
    }
}
