/*
 * Guards claimed chunks against griefing by handling Bukkit and Paper events. Each handler maps
 * the event's block or entity to a ChunkPos and asks the GroupManager which group owns that chunk
 * or whether it is a zone. It then cancels the event, trims an explosion's block list, or denies a
 * golem target. Player actions are judged through canBuild, hasAccess, canUseLock and
 * canRemoveLock. Fire, fluids, pistons, explosions, hoppers and golems are judged by comparing
 * owning groups across chunks and reading Settings flags. Locks live in the owning group's locks()
 * map keyed by BlockPos; HIGH handlers decide, and MONITOR handlers on the same events update lock
 * entries once an action has gone through.
 */
package com.example.GroupsAndClaims.listener;

import com.example.GroupsAndClaims.GroupManager;
import com.example.GroupsAndClaims.GroupsAndClaims;
import com.example.GroupsAndClaims.Settings;
import com.example.GroupsAndClaims.model.AllyPermission;
import com.example.GroupsAndClaims.model.BlockPos;
import com.example.GroupsAndClaims.model.ChunkPos;
import com.example.GroupsAndClaims.model.Group;
import com.example.GroupsAndClaims.model.Lock;
import com.example.GroupsAndClaims.util.Blocks;
import com.example.GroupsAndClaims.util.Messages;
import com.example.GroupsAndClaims.util.Players;

import io.papermc.paper.event.entity.ItemTransportingEntityValidateTargetEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Allay;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Golem;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ProtectionListener implements Listener {

    private final GroupsAndClaims plugin;
    /**
     * Fetched once in the constructor, so plugin.groups() must already be set up when this
     * listener is built.
     */
    private final GroupManager gm;

    public ProtectionListener(GroupsAndClaims plugin) {
        this.plugin = plugin;
        this.gm = plugin.groups();
    }

    private Settings settings() {
        // Looked up on every call rather than stored, so a Settings object that the plugin
        // replaces is picked up straight away.
        return plugin.settings();
    }

    private Messages msg() {
        return plugin.messages();
    }

    // ---------------------------------------------------------------- interact

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Null when the click hits no block, for example a click in the air.
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        Player player = event.getPlayer();

        // PHYSICAL covers stepping on blocks. Trampling farmland or a turtle egg counts as
        // building, while other pressure interactions such as plates and tripwires always return
        // here unchecked.
        if (event.getAction() == Action.PHYSICAL) {
            Material type = block.getType();
            if ((type == Material.FARMLAND || type == Material.TURTLE_EGG)
                    && !gm.canBuild(player.getUniqueId(), ChunkPos.of(block))) {
                event.setCancelled(true);
            }
            return;
        }
        // Left clicks and air clicks are ignored from here on; only right clicks on blocks reach
        // the lock and permission checks.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        if (!Blocks.isProtected(block.getType())) {
            return;
        }
        // Blocks in unclaimed chunks carry no lock or access rules.
        Group owner = gm.owner(ChunkPos.of(block));
        if (owner == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // A lock decides on its own and hasAccess is never consulted for a locked block. The
        // handler is not ignoreCancelled, so a permitted player sees the locked-by message, with
        // the role letter and lock owner's name, even on a click already cancelled elsewhere.
        Lock lock = owner.locks().get(BlockPos.of(block));
        if (lock != null) {
            if (gm.canUseLock(uuid, lock, owner)) {
                msg().send(player, "lock.locked-by", "role", lock.role().letter(), "player", Players.name(lock.owner()));
            } else {
                event.setCancelled(true);
                msg().send(player, "lock.is-locked");
            }
            return;
        }
        // Door-like blocks need the DOORS ally permission and every other protected block needs
        // CONTAINERS.
        AllyPermission needed = Blocks.isDoorLike(block.getType())
                ? AllyPermission.DOORS
                : AllyPermission.CONTAINERS;
        if (!gm.hasAccess(uuid, owner, needed)) {
            event.setCancelled(true);
            msg().send(player, "protection.cannot-interact");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTakeLecternBook(PlayerTakeLecternBookEvent event) {
        // Uses the same lock-then-permission rule as a right click, but without the
        // Blocks.isProtected test and always with CONTAINERS.
        Block block = event.getLectern().getBlock();
        Group owner = gm.owner(ChunkPos.of(block));
        if (owner == null) {
            return;
        }
        UUID uuid = event.getPlayer().getUniqueId();
        Lock lock = owner.locks().get(BlockPos.of(block));
        boolean allowed = (lock != null)
                ? gm.canUseLock(uuid, lock, owner)
                : gm.hasAccess(uuid, owner, AllyPermission.CONTAINERS);
        if (!allowed) {
            event.setCancelled(true);
            msg().send(event.getPlayer(), "protection.cannot-interact");
        }
    }

    // ----------------------------------------------------------- block breaking

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        UUID uuid = player.getUniqueId();
        ChunkPos pos = ChunkPos.of(block);

        // canBuild is the first gate; a player who fails it gets the generic cannot-break message
        // and no lock is looked at.
        if (!gm.canBuild(uuid, pos)) {
            event.setCancelled(true);
            msg().send(player, "protection.cannot-break");
            return;
        }

        // Passing canBuild is not enough in a claim: protected blocks still go through the lock
        // and ally-permission checks below.
        Group owner = gm.owner(pos);
        if (owner == null) {
            return;
        }

        if (Blocks.isProtected(block.getType())) {
            Lock lock = owner.locks().get(BlockPos.of(block));
            // Breaking needs canRemoveLock rather than canUseLock, because onBlockBroken deletes
            // the lock once the break goes through.
            if (lock != null && !gm.canRemoveLock(uuid, lock, owner)) {
                event.setCancelled(true);
                msg().send(player, "lock.is-locked");
                return;
            }
            AllyPermission needed = Blocks.isDoorLike(block.getType())
                    ? AllyPermission.DOORS
                    : AllyPermission.CONTAINERS;
            if (!gm.hasAccess(uuid, owner, needed)) {
                event.setCancelled(true);
                msg().send(player, "protection.cannot-break-protected");
                return;
            }
        }

        // A door stands on the block below it and drops when that block goes, so breaking a locked
        // door's support is refused unless the player may also remove the door's lock.
        Block above = block.getRelative(BlockFace.UP);
        if (Tag.DOORS.isTagged(above.getType())) {
            Group doorOwner = gm.owner(ChunkPos.of(above));
            Lock doorLock = doorOwner == null ? null : doorOwner.locks().get(BlockPos.of(above));
            if (doorLock != null && !gm.canRemoveLock(uuid, doorLock, doorOwner)) {
                event.setCancelled(true);
                msg().send(player, "lock.door-support-locked");
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBroken(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (removeLockAt(block)) {
            msg().send(event.getPlayer(), "lock.removed-on-break");
        }
        Block above = block.getRelative(BlockFace.UP);
        if (Tag.DOORS.isTagged(above.getType()) && removeLockAt(above)) {
            msg().send(event.getPlayer(), "lock.removed-on-break");
        }
    }

    /**
     * Returns true only when the block's chunk is owned and a lock existed there and was passed to
     * gm.removeLock.
     */
    private boolean removeLockAt(Block block) {
        Group owner = gm.owner(ChunkPos.of(block));
        if (owner == null) {
            return false;
        }
        Lock lock = owner.locks().get(BlockPos.of(block));
        if (lock == null) {
            return false;
        }
        gm.removeLock(owner, lock);
        return true;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlockPlaced();
        if (!gm.canBuild(player.getUniqueId(), ChunkPos.of(block))) {
            event.setCancelled(true);
            msg().send(player, "protection.cannot-place");
            return;
        }
        // A chest placed next to a chest of the same family can join it into a double chest, so
        // placing beside a locked chest is refused unless the placer could remove that lock.
        if (Blocks.isChestType(block.getType())) {
            // Only the four horizontal sides are checked, because chests join only sideways. The
            // owner is looked up per neighbour, since a neighbour may lie in the next chunk.
            for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                Block side = block.getRelative(face);
                if (Blocks.isChestType(side.getType()) && Blocks.chestFamily(side.getType()).equals(Blocks.chestFamily(block.getType()))) {
                    Group owner = gm.owner(ChunkPos.of(side));
                    Lock lock = owner == null ? null : owner.locks().get(BlockPos.of(side));
                    if (lock != null && !gm.canRemoveLock(player.getUniqueId(), lock, owner)) {
                        event.setCancelled(true);
                        msg().send(player, "lock.cannot-attach-chest");
                        return;
                    }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlaced(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (!Blocks.isChestType(block.getType())) {
            return;
        }
        // Deferred to the next server tick so that the placed chest and any neighbour it joined
        // are in their final state when Blocks.withCompanions reads them.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Group owner = gm.owner(ChunkPos.of(block));
            if (owner == null) {
                return;
            }
            for (Block companion : Blocks.withCompanions(block)) {
                if (companion.equals(block)) {
                    continue;
                }
                Lock lock = owner.locks().get(BlockPos.of(companion));
                // The new half is registered under the companion's existing lock, so a locked
                // single chest stays fully locked after it becomes a double chest.
                if (lock != null && gm.owner(ChunkPos.of(block)) == owner) {
                    gm.addLock(owner, List.of(BlockPos.of(block)), lock);
                }
            }
        });
    }

    // ------------------------------------------------------------------ buckets

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        // The clicked block is the liquid being scooped up, so taking a bucket of water or lava
        // from a claim needs build rights there.
        Block block = event.getBlockClicked();
        if (!gm.canBuild(event.getPlayer().getUniqueId(), ChunkPos.of(block))) {
            event.setCancelled(true);
            msg().send(event.getPlayer(), "protection.cannot-take");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // The liquid lands in the clicked block when it takes water in, else in the block next to
        // the clicked face, which may lie in another chunk; that block's chunk is checked.
        Block block = event.getBlock();
        if (!gm.canBuild(event.getPlayer().getUniqueId(), ChunkPos.of(block))) {
            event.setCancelled(true);
            msg().send(event.getPlayer(), "protection.cannot-place");
        }
    }

    // ------------------------------------------------------------- fire / flow

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        // Only the burning block's own chunk matters; see isFireProtected for which chunks count.
        if (isFireProtected(ChunkPos.of(event.getBlock()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event) {
        Material source = event.getSource().getType();
        // Only fire, soul fire and lava spreading are judged; other spreads such as grass,
        // mycelium or vines pass untouched.
        if (source != Material.FIRE && source != Material.SOUL_FIRE && source != Material.LAVA) {
            return;
        }
        if (isFireProtected(ChunkPos.of(event.getBlock()))) {
            event.setCancelled(true);
            Block src = event.getSource();
            // Only plain FIRE is put out. It is cleared on the next tick and only if the block is
            // still fire by then, since it may have burned out or changed in between. Soul fire
            // and lava sources are left alone.
            if (src.getType() == Material.FIRE) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (src.getType() == Material.FIRE) {
                        src.setType(Material.AIR);
                    }
                });
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        ChunkPos pos = ChunkPos.of(event.getBlock());
        Player player = event.getPlayer();
        // An igniting projectile, such as a flaming arrow, is charged to the player who shot it.
        if (player == null && event.getIgnitingEntity() instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) {
            player = shooter;
        }
        // Any ignition traced to a player is decided by canBuild alone; zone status and
        // allowFireSpread are not consulted.
        if (player != null) {
            if (!gm.canBuild(player.getUniqueId(), pos)) {
                event.setCancelled(true);
                msg().send(player, "protection.cannot-ignite");
            }
            return;
        }
        // Lightning may always start fires; the remaining causes, such as spread, lava or
        // fireballs from mobs, fall to the fire check.
        if (event.getCause() == BlockIgniteEvent.IgniteCause.LIGHTNING) {
            return;
        }
        if (isFireProtected(pos)) {
            event.setCancelled(true);
        }
    }

    /**
     * Zones are always fire-protected. Claimed chunks are protected only when allowFireSpread is
     * false, and unclaimed chunks never are. For example, with allowFireSpread true, a claimed
     * chunk returns false and only zones stay protected.
     */
    private boolean isFireProtected(ChunkPos pos) {
        if (gm.isZone(pos)) {
            return true;
        }
        return !settings().allowFireSpread && gm.owner(pos) != null;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        Material type = event.getBlock().getType();
        // Only water and lava flow is judged; other BlockFromTo moves, such as a dragon egg
        // teleporting, pass.
        if (type != Material.WATER && type != Material.LAVA) {
            return;
        }
        ChunkPos to = ChunkPos.of(event.getToBlock());
        if (gm.isZone(to)) {
            event.setCancelled(true);
            return;
        }
        Group toGroup = gm.owner(to);
        if (toGroup == null) {
            return;
        }
        Group fromGroup = gm.owner(ChunkPos.of(event.getBlock()));
        // Groups are compared by reference. Flow within one group passes, flow from one group into
        // another is cancelled, and flow from unclaimed land into a claim passes only when
        // allowFluidsIn is set. Flow into unclaimed land always passes, and flow into a zone was
        // already stopped above.
        if (toGroup != fromGroup && (fromGroup != null || !settings().allowFluidsIn)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        ChunkPos pistonPos = ChunkPos.of(event.getBlock());
        BlockFace dir = event.getDirection();
        // The pushed blocks' current positions are checked together with every slot they move
        // into. For a piston at x=0 pushing blocks at x=1 and x=2 east, the list holds 5 entries
        // covering the 3 positions x=1, x=2 and x=3; the repeats are harmless.
        List<Block> affected = new ArrayList<>(event.getBlocks());
        for (Block b : event.getBlocks()) {
            // Each pushed block moves into the slot directly ahead of it
            affected.add(b.getRelative(dir));
        }
        // The block the piston head will occupy
        affected.add(event.getBlock().getRelative(dir));
        if (pistonCrossesBorder(pistonPos, affected)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        ChunkPos pistonPos = ChunkPos.of(event.getBlock());
        // Only the current positions of the pulled blocks are checked.
        if (pistonCrossesBorder(pistonPos, event.getBlocks())) {
            event.setCancelled(true);
        }
    }

    /**
     * Returns true when the piston sits in a zone, or when any listed block lies in a zone or in a
     * chunk owned by a group other than the piston's (compared by reference). Unclaimed blocks
     * never count, so a piston in unclaimed land can move unclaimed blocks but cannot touch any
     * claimed one.
     */
    private boolean pistonCrossesBorder(ChunkPos pistonPos, List<Block> blocks) {
        if (gm.isZone(pistonPos)) {
            return true;
        }
        Group pistonGroup = gm.owner(pistonPos);
        for (Block b : blocks) {
            ChunkPos chunk = ChunkPos.of(b);
            if (gm.isZone(chunk)) {
                return true;
            }
            Group group = gm.owner(chunk);
            if (group != null && group != pistonGroup) {
                return true;
            }
        }
        return false;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        ChunkPos pos = ChunkPos.of(event.getBlock());
        // Every entity-driven block change in a zone is cancelled, whatever the entity.
        if (gm.isZone(pos)) {
            event.setCancelled(true);
            return;
        }
        if (gm.owner(pos) == null) {
            return;
        }
        Entity entity = event.getEntity();
        // Trampling farmland is charged to the player, either as the entity itself or as a player
        // riding it. With no player involved, as with a mob walking over a claim's crops, it is
        // always cancelled.
        if (event.getBlock().getType() == Material.FARMLAND) {
            Player rider = riderOf(entity);
            if (entity instanceof Player player) {
                rider = player;
            }
            if (rider == null || !gm.canBuild(rider.getUniqueId(), pos)) {
                event.setCancelled(true);
            }
            return;
        }
        // Outside farmland, only endermen, withers and wither skulls are stopped from changing
        // blocks in a claim; other entities pass.
        if (entity instanceof Enderman || entity instanceof Wither || entity instanceof WitherSkull) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityTrample(EntityInteractEvent event) {
        Material type = event.getBlock().getType();
        if (type != Material.FARMLAND && type != Material.TURTLE_EGG) {
            return;
        }
        ChunkPos pos = ChunkPos.of(event.getBlock());
        // Unlike onEntityChangeBlock, zones are not cancelled outright here. They go through the
        // same rider check as claims, so in a zone only a ridden mob whose rider passes canBuild
        // may trample.
        if (gm.owner(pos) == null && !gm.isZone(pos)) {
            return;
        }
        Player rider = riderOf(event.getEntity());
        if (rider == null || !gm.canBuild(rider.getUniqueId(), pos)) {
            event.setCancelled(true);
        }
    }

    /**
     * Returns the first passenger that is a player, or null when there is none, so unridden mobs
     * and mobs carrying only non-players give null.
     */
    private static Player riderOf(Entity entity) {
        for (Entity passenger : entity.getPassengers()) {
            if (passenger instanceof Player player) {
                return player;
            }
        }
        return null;
    }

    // ------------------------------------------------------- hoppers / golems

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onItemMove(InventoryMoveItemEvent event) {
        Inventory initiator = event.getInitiator();
        Inventory destination = event.getDestination();
        // Only transfers where the destination pulls the item out of the source
        // are checked.
        boolean pulling = initiator == destination
                || initiator.equals(destination);
        if (!pulling) {
            return;
        }
        Inventory source = event.getSource();
        Location srcLoc = source.getLocation();
        // Inventories with no world location have no chunk to judge and pass.
        if (srcLoc == null || srcLoc.getWorld() == null) {
            return;
        }
        ChunkPos srcChunk = ChunkPos.of(srcLoc);
        Group srcOwner = gm.owner(srcChunk);
        if (srcOwner == null) {
            return;
        }
        Location dstLoc = event.getDestination().getLocation();
        Group dstOwner = dstLoc == null || dstLoc.getWorld() == null
                ? null : gm.owner(ChunkPos.of(dstLoc));
        // A pull out of a claimed container must end in the same group's chunk; pulling into
        // unclaimed land or into another group is cancelled. Groups are compared by reference.
        if (dstOwner != srcOwner) {
            event.setCancelled(true);
            return;
        }
        Lock srcLock = lockOf(srcOwner, source.getHolder(false));
        if (srcLock == null) {
            return;
        }
        Lock dstLock = lockOf(srcOwner, event.getDestination().getHolder(false));
        // A locked source may only feed a destination locked by the same player. For example, a
        // hopper under a chest locked by one member must itself carry a lock whose owner is that
        // same member.
        if (dstLock == null || !dstLock.owner().equals(srcLock.owner())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onGolemTarget(ItemTransportingEntityValidateTargetEvent event) {
        // Not ignoreCancelled, because this event uses an allowed flag instead; targets already
        // refused stay refused and are not rechecked.
        if (!event.isAllowed()) {
            return;
        }
        Block target = event.getBlock();
        ChunkPos targetChunk = ChunkPos.of(target);
        Group targetOwner = gm.owner(targetChunk);
        Group golemOwner = gm.owner(ChunkPos.of(event.getEntity().getLocation()));
        // The target must lie under the same owner as the entity's own chunk and outside any zone.
        // Two unclaimed chunks both give null, so a golem in the wild may still use wild
        // containers.
        if (targetOwner != golemOwner || gm.isZone(targetChunk)) {
            event.setAllowed(false);
            return;
        }
        if (targetOwner == null) {
            return;
        }
        // Any lock on the target or its companion blocks rules it out, whoever owns the lock.
        for (Block b : Blocks.withCompanions(target)) {
            if (targetOwner.locks().get(BlockPos.of(b)) != null) {
                event.setAllowed(false);
                return;
            }
        }
    }

    /**
     * For a double chest the left half's lock wins and the right half is checked only when the
     * left has none. Only block-backed holders can carry a lock, so other holders give null.
     */
    private Lock lockOf(Group owner, InventoryHolder holder) {
        if (holder instanceof DoubleChest chest) {
            Lock lock = lockOf(owner, chest.getLeftSide(false));
            return lock != null ? lock : lockOf(owner, chest.getRightSide(false));
        }
        if (holder instanceof BlockState state) {
            return owner.locks().get(BlockPos.of(state.getBlock()));
        }
        return null;
    }

    // ------------------------------------------------------------ explosions

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        handleExplosion(event.getLocation(), event.blockList(), () -> event.setCancelled(true));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        handleExplosion(event.getBlock().getLocation(), event.blockList(), () -> event.setCancelled(true));
    }

    private void handleExplosion(Location origin, List<Block> blocks, Runnable cancel) {
        // An explosion that starts in a zone is cancelled whole, including any damage it would do
        // outside the zone.
        if (gm.isZone(ChunkPos.of(origin))) {
            cancel.run();
            return;
        }
        // With explosions disallowed, a single claimed or zone block in the blast cancels the
        // entire explosion, wild blocks included, and only the effect is replayed. With explosions
        // allowed, the blast goes ahead and only locked and zone blocks are taken out of the list.
        if (!settings().allowExplosions) {
            for (Block b : blocks) {
                ChunkPos chunk = ChunkPos.of(b);
                if (gm.owner(chunk) != null || gm.isZone(chunk)) {
                    cancel.run();
                    // Cancelled explosions emit no particles, so re-create the
                    // visual effect.
                    Location effectLocation = origin.clone().add(0, 1, 0);
                    // One explosion particle with no offset or speed is spawned one block above
                    // the origin, and the sound is played at volume 1 and pitch 0.8.
                    origin.getWorld().spawnParticle(Particle.EXPLOSION, effectLocation, 1, 0, 0, 0, 0);
                    origin.getWorld().playSound(origin, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.8f);
                    return;
                }
            }
        }
        protectLockedBlocks(blocks);
    }

    private void protectLockedBlocks(List<Block> blocks) {
        // The iterator's remove is used so that entries can be dropped from the live block list
        // while walking it; removed blocks survive the blast.
        Iterator<Block> it = blocks.iterator();
        while (it.hasNext()) {
            Block block = it.next();
            ChunkPos chunk = ChunkPos.of(block);
            // Zone blocks are always spared, even when the explosion itself was allowed.
            if (gm.isZone(chunk)) {
                it.remove();
                continue;
            }
            Group owner = gm.owner(chunk);
            // Unlocked blocks in claims and all unclaimed blocks are left in the list and are
            // destroyed.
            if (owner == null || owner.locks().get(BlockPos.of(block)) == null) {
                continue;
            }
            if (Tag.DOORS.isTagged(block.getType())) {
                // A locked door is spared unless its support block is
                // destroyed by the blast as well.
                Block support = block.getRelative(BlockFace.DOWN);
                // For a top door half the support is two blocks down. For example, a top half at
                // y=65 has its lower half at y=64 and its support at y=63.
                if (block.getBlockData() instanceof Door door
                        && door.getHalf() == Bisected.Half.TOP) {
                    support = block.getRelative(BlockFace.DOWN, 2);
                }
                // contains looks at the list as trimmed so far, so a support block already removed
                // earlier in this loop counts as surviving, and the door is then spared.
                if (!blocks.contains(support)) {
                    it.remove();
                }
            } else {
                it.remove();
            }
        }
    }

    // --------------------------------------------------------- hangings / vehicles

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        Player player = event.getPlayer();
        // Placements with no player, such as those made by dispensers, are not restricted.
        if (player == null) {
            return;
        }
        if (!gm.canBuild(player.getUniqueId(), ChunkPos.of(event.getEntity().getLocation()))) {
            event.setCancelled(true);
            msg().send(player, "protection.cannot-place");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event) {
        Player player = event.getPlayer();
        // A hanging entity placed without a player is not restricted.
        if (player == null) {
            return;
        }
        if (!gm.canBuild(player.getUniqueId(), ChunkPos.of(event.getEntity().getLocation()))) {
            event.setCancelled(true);
            msg().send(player, "protection.cannot-place");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreakByEntity(HangingBreakByEntityEvent event) {
        ChunkPos pos = ChunkPos.of(event.getEntity().getLocation());
        Player player = playerBehind(event.getRemover());
        // A remover traced to a player, directly or as a projectile's shooter, needs canBuild. Any
        // other remover, such as a mob or a projectile not shot by a player, is refused anywhere
        // in a claim or zone.
        if (player != null) {
            if (!gm.canBuild(player.getUniqueId(), pos)) {
                event.setCancelled(true);
                msg().send(player, "protection.cannot-break");
            }
        } else if (gm.owner(pos) != null || gm.isZone(pos)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent event) {
        // Only explosion breaks are judged, using the same rule as onEntityDamage: always refused
        // in zones, and refused in claims when explosions are disallowed.
        if (event.getCause() != HangingBreakEvent.RemoveCause.EXPLOSION) {
            return;
        }
        ChunkPos pos = ChunkPos.of(event.getEntity().getLocation());
        if (gm.isZone(pos) || (!settings().allowExplosions && gm.owner(pos) != null)) {
            event.setCancelled(true);
        }
    }

    // ------------------------------------------------------ entities / mobs

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        Entity victim = event.getEntity();
        // Damage to players is never handled here.
        if (victim instanceof Player) {
            return;
        }
        ChunkPos pos = ChunkPos.of(victim.getLocation());
        // Decorations are always covered, while mobs are covered only when isProtectedMob says the
        // settings protect them.
        boolean decoration = victim instanceof ArmorStand
                || victim instanceof ItemFrame
                || victim instanceof Hanging;
        boolean protectedMob = isProtectedMob(victim);
        if (!decoration && !protectedMob) {
            return;
        }
        if (gm.owner(pos) == null && !gm.isZone(pos)) {
            return;
        }
        Player attacker = playerBehind(event.getDamager());
        // Damage not traced to a player only protects decorations, in zones or when explosions are
        // disallowed. Mobs hurt by other mobs or the environment are never shielded.
        if (attacker == null) {
            if (decoration && (gm.isZone(pos) || !settings().allowExplosions)) {
                event.setCancelled(true);
            }
            return;
        }
        // An owner may always hurt their own tamed pet, even in a chunk where they could not
        // build.
        if (isOwnPet(victim, attacker)) {
            return;
        }
        if (!gm.canBuild(attacker.getUniqueId(), pos)) {
            event.setCancelled(true);
            msg().send(attacker, protectedMob ? "protection.cannot-hurt-animal" : "protection.cannot-break");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // By-entity damage also reaches this handler; it is left to onEntityDamageByEntity, so
        // only blast damage not tied to an entity is judged here.
        if (event instanceof EntityDamageByEntityEvent) {
            return;
        }
        Entity victim = event.getEntity();
        if (!(victim instanceof ArmorStand) && !(victim instanceof ItemFrame)) {
            return;
        }
        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                && cause != EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) {
            return;
        }
        ChunkPos pos = ChunkPos.of(victim.getLocation());
        if (gm.isZone(pos) || (!settings().allowExplosions && gm.owner(pos) != null)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();
        Player player = event.getPlayer();
        ChunkPos pos = ChunkPos.of(entity.getLocation());

        boolean decoration = entity instanceof ItemFrame || entity instanceof ArmorStand;
        // Villagers are not part of this test, so interacting with them, including trading, is
        // never blocked here.
        boolean animal = settings().protectAnimals && isAnimal(entity);
        if (!decoration && !animal) {
            return;
        }
        if (isOwnPet(entity, player)) {
            return;
        }
        if (!gm.canBuild(player.getUniqueId(), pos)) {
            event.setCancelled(true);
            msg().send(player, "protection.cannot-interact");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        // Swapping equipment with any armor stand needs canBuild in the stand's chunk.
        if (!gm.canBuild(event.getPlayer().getUniqueId(), ChunkPos.of(event.getRightClicked().getLocation()))) {
            event.setCancelled(true);
            msg().send(event.getPlayer(), "protection.cannot-interact");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleDamage(VehicleDamageEvent event) {
        Player player = playerBehind(event.getAttacker());
        // Only attacks traced to a player are judged; other damage to vehicles passes.
        if (player != null && !gm.canBuild(player.getUniqueId(), ChunkPos.of(event.getVehicle().getLocation()))) {
            event.setCancelled(true);
            msg().send(player, "protection.cannot-break");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        Vehicle vehicle = event.getVehicle();
        Player player = playerBehind(event.getAttacker());
        // Same rule as onVehicleDamage, but no message is sent.
        if (player != null && !gm.canBuild(player.getUniqueId(), ChunkPos.of(vehicle.getLocation()))) {
            event.setCancelled(true);
        }
    }

    // ------------------------------------------------------------------ helpers

    private boolean isProtectedMob(Entity entity) {
        // Villagers and other AbstractVillager types are covered by protectVillagers, and animals
        // by protectAnimals; with both flags off, no mob is protected.
        if (settings().protectVillagers && entity instanceof AbstractVillager) {
            return true;
        }
        if (settings().protectAnimals && isAnimal(entity)) {
            return true;
        }
        return false;
    }

    private static boolean isAnimal(Entity entity) {
        // Enemy is tested first, so hostile mobs that are also Animals or Golem types, such as
        // hoglins or shulkers, are never treated as animals.
        if (entity instanceof Enemy) {
            return false;
        }
        return entity instanceof Animals
                || entity instanceof WaterMob
                || entity instanceof Allay
                || entity instanceof Golem;
    }

    private static boolean isOwnPet(Entity entity, Player player) {
        // A tamed pet with no stored owner id never counts as anyone's own pet.
        return entity instanceof Tameable tameable
                && tameable.isTamed()
                && tameable.getOwnerUniqueId() != null
                && tameable.getOwnerUniqueId().equals(player.getUniqueId());
    }

    /**
     * Resolves the player responsible for an entity: the entity itself, or the shooter of a
     * projectile. It returns null for mobs, non-player projectiles and any other source.
     */
    private static Player playerBehind(Entity entity) {
        if (entity instanceof Player player) {
            return player;
        }
        if (entity instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }
}
