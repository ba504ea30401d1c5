// Stand-in for the Paper server: a block position whose type lives in its world, with the block
// data and live states the plug-in reads (doors, chests joined into double chests, containers,
// lecterns).
package standin;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Lectern;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class StandInBlock implements Block {
    /** Block types whose state holds an inventory, besides chests. */
    private static final Set<Material> CONTAINERS = EnumSet.of(Material.HOPPER, Material.BARREL,
            Material.FURNACE, Material.DISPENSER, Material.DROPPER, Material.SHULKER_BOX);
    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private List<Integer> pos() { return List.of(x, y, z); }

    @Override public Material getType() { return world.blocks.getOrDefault(pos(), Material.AIR); }

    /**
     * No physics runs here, unlike Paper's setType(Material), which applies physics.
     */
    @Override
    public void setType(Material type) {
        if (type == Material.AIR) world.blocks.remove(pos()); else world.blocks.put(pos(), type);
    }

    /** A door's half is TOP when the same door stands below it. */
    @Override
    public BlockData getBlockData() {
        // Only doors get typed data. The half comes from the block below, where Paper uses stored
        // data. A door over a door of the same type reads TOP, and the lowest one reads BOTTOM.
        if (!Tag.DOORS.isTagged(getType())) return new BlockData() { };
        return new DoorData(getRelative(BlockFace.DOWN).getType() == getType() ? Bisected.Half.TOP : Bisected.Half.BOTTOM);
    }

    @Override public Block getRelative(BlockFace face) { return getRelative(face, 1); }

    @Override
    public Block getRelative(BlockFace face, int n) {
        return new StandInBlock(world, x + face.getModX() * n, y + face.getModY() * n, z + face.getModZ() * n);
    }

    @Override
    public BlockState getState(boolean useSnapshot) {
        Material type = getType();
        if (type.name().endsWith("CHEST") && type != Material.ENDER_CHEST) return new ChestState(this);
        if (CONTAINERS.contains(type)) return new ContainerState(this);
        if (type == Material.LECTERN) return new LecternState(this);
        return new PlainState(this);
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return getType() + "@" + world.getName() + ":" + x + "," + y + "," + z; }

    record DoorData(Bisected.Half getHalf) implements Door { }

    record PlainState(Block getBlock) implements BlockState { }

    record LecternState(Block getBlock) implements Lectern { }

    record ContainerState(Block getBlock) implements BlockState, InventoryHolder {
        @Override public Inventory getInventory() { return new StandInInventory(this); }
    }

    /** A chest; next to a chest of the same type (north, south, east or west) it is half of a double chest. */
    record ChestState(Block getBlock) implements Chest {
        @Override
        public Inventory getInventory() {
            // The chest pairs with the first chest of the same type found north, south, east, then
            // west, whichever way either faces; in Paper the block data decides. For chests at x 0
            // and x 1, both sides give the x 0 chest as left.
            for (BlockFace side : SIDES) {
                Block other = getBlock.getRelative(side);
                if (other.getType() == getBlock.getType()) {
                    boolean first = side == BlockFace.SOUTH || side == BlockFace.EAST;
                    ChestState partner = new ChestState(other);
                    return new DoubleChestState(first ? this : partner, first ? partner : this).getInventory();
                }
            }
            return new StandInInventory(this);
        }
    }

    record DoubleChestState(ChestState left, ChestState right) implements DoubleChest {
        @Override public InventoryHolder getLeftSide(boolean useSnapshot) { return left; }
        @Override public InventoryHolder getRightSide(boolean useSnapshot) { return right; }
        @Override public Inventory getInventory() { return new StandInInventory(this); }
    }

    /** A container's inventory: it knows its holder and where it is (the left side of a double chest). */
    public record StandInInventory(InventoryHolder holder) implements Inventory {
        @Override public InventoryHolder getHolder(boolean useSnapshot) { return holder; }

        @Override
        public Location getLocation() {
            return holder instanceof DoubleChestState d ? d.left.getBlock.getLocation()
                    : ((BlockState) holder).getBlock().getLocation();
        }
    }
}
