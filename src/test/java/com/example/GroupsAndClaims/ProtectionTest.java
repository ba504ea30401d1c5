package com.example.GroupsAndClaims;

import static org.bukkit.Material.*;
import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.GroupsAndClaims.model.ChunkPos;
import io.papermc.paper.event.entity.ItemTransportingEntityValidateTargetEvent;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.event.Event;
import org.bukkit.event.block.*;
import org.bukkit.event.block.BlockIgniteEvent.IgniteCause;
import org.bukkit.event.entity.*;
import org.bukkit.event.hanging.*;
import org.bukkit.event.hanging.HangingBreakEvent.RemoveCause;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.*;
import org.bukkit.event.vehicle.*;
import org.bukkit.inventory.*;
import org.junit.jupiter.api.*;
import standin.*;
import standin.StandInEntity.Kind;

class ProtectionTest extends ServerTest {
    StandInPlayer a, b;

    @BeforeEach
    void setup() {
        a = leader("Alice", "Farm");
        b = join("Bob");
    }

    boolean f(Event e) {
        return server.fire(e);
    }

    /**
     * Spawns at the block centre, so x 5 lands in Farm, 20 in the wild and 40 in the safe-zone
     * chunk.
     */
    Entity e(Kind k, int x) {
        return world.spawn(k, new Location(world, x + .5, 64, .5));
    }

    void zone(int x) {
        plugin.groups().addZone(ChunkPos.of(block(x, 64, 0)), true);
    }

    /**
     * Each side asks the other, which forms the Farm and Mine alliance.
     */
    void ally() {
        cmd(b, "g create Mine");
        cmd(a, "g allyrequest Mine");
        cmd(b, "g allyrequest Farm");
    }

    void lock(Block bl) {
        run(a, bl, "g lock");
    }

    StandInPlayer member() {
        return member("Carl", a, "Farm");
    }

    /**
     * getState(false) asks for the live block state rather than a snapshot, so the inventory is
     * the block's own.
     */
    Inventory inv(Block bl) {
        return ((InventoryHolder) bl.getState(false)).getInventory();
    }

    /**
     * Fires Paper's item-transport target check and reports whether the target is still allowed
     * afterwards.
     */
    boolean golem(Entity en, Block bl) {
        var ev = new ItemTransportingEntityValidateTargetEvent(en, bl);
        server.callEvent(ev);
        return ev.isAllowed();
    }

    @Test
    void j20BreakAndPlace() {
        var c = member();
        var st = set(1, 64, 1, STONE);
        // Bob may neither break nor place inside Farm, but he may place in the wild at x 20.
        assertFalse(b.breakBlock(st));
        assertLast(b, "protection.cannot-break");
        assertFalse(b.place(block(2, 64, 2), STONE));
        assertLast(b, "protection.cannot-place");
        assertTrue(b.place(block(20, 64, 2), STONE));
        zone(40);
        // In the safe zone even the leader cannot break.
        assertFalse(a.breakBlock(set(40, 64, 0, STONE)));
        assertTrue(c.breakBlock(st));
        lock(set(2, 64, 1, CHEST));
        // A chest beside a locked chest would join it, so Carl is refused; a trapped chest at
        // 1,64,1 is allowed because it does not join an ordinary chest.
        assertFalse(c.place(block(3, 64, 1), CHEST));
        assertLast(c, "lock.cannot-attach-chest");
        assertTrue(c.place(block(1, 64, 1), TRAPPED_CHEST));
        var support = set(3, 63, 3, STONE);
        set(3, 65, 3, OAK_DOOR);
        lock(set(3, 64, 3, OAK_DOOR));
        // The stone under a locked door holds the door up, so Carl may not break it.
        assertFalse(c.breakBlock(support));
        assertLast(c, "lock.door-support-locked");
        ally();
        cmd(a, "g allyperm build on");
        // Even with the ally build permission, Bob cannot break a container such as a barrel.
        assertFalse(b.breakBlock(set(4, 64, 4, BARREL)));
        assertLast(b, "protection.cannot-break-protected");
        // Alice breaking the support takes the door's lock with it.
        assertTrue(a.breakBlock(support));
        assertLast(a, "lock.removed-on-break");
    }

    @Test
    void j21RightClickAndTrample() {
        ally();
        var d = join("Dan");
        var door = set(3, 64, 3, OAK_DOOR);
        var chest = set(5, 64, 5, CHEST);
        // An ally needs the doors permission for the door and the containers permission for the
        // chest; Dan, with no group, stays out.
        assertFalse(b.use(door));
        assertLast(b, "protection.cannot-interact");
        cmd(a, "g allyperm doors on");
        assertTrue(b.use(door));
        assertFalse(b.use(chest));
        cmd(a, "g allyperm containers on");
        assertTrue(b.use(chest));
        assertFalse(d.use(chest));
        assertTrue(d.use(set(20, 64, 0, CHEST)));
        var farm = set(1, 63, 1, FARMLAND);
        // Trampling with Action.PHYSICAL counts as interaction: ally Bob and outsider Dan are
        // refused on farmland and turtle eggs, while Alice is not.
        assertFalse(f(new PlayerInteractEvent(b, Action.PHYSICAL, farm)));
        assertFalse(f(new PlayerInteractEvent(d, Action.PHYSICAL, set(2, 64, 2, TURTLE_EGG))));
        assertTrue(f(new PlayerInteractEvent(a, Action.PHYSICAL, farm)));
    }

    @Test
    void j22Buckets() {
        // Taking water from inside the claim is refused.
        assertFalse(f(new PlayerBucketFillEvent(b, set(1, 64, 1, WATER), BlockFace.UP)));
        assertLast(b, "protection.cannot-take");
        // The first block decides: emptying into x 15 is refused and into x 16 is allowed,
        // whichever block was clicked.
        assertFalse(f(new PlayerBucketEmptyEvent(b, block(15, 64, 0), block(16, 64, 0), BlockFace.WEST)));
        assertLast(b, "protection.cannot-place");
        assertTrue(f(new PlayerBucketEmptyEvent(b, block(16, 64, 0), block(15, 64, 0), BlockFace.EAST)));
        var chest = set(15, 64, 0, CHEST);
        // Emptying a bucket into a chest inside the claim is refused as well.
        assertFalse(f(new PlayerBucketEmptyEvent(b, chest, chest, BlockFace.EAST)));
        assertTrue(f(new PlayerBucketEmptyEvent(a, block(1, 65, 1), block(1, 64, 1), BlockFace.UP)));
    }

    @Test
    void j23Fire() throws Exception {
        var in = block(15, 64, 0);
        // Claimed blocks do not burn, while wild ones do.
        assertFalse(f(new BlockBurnEvent(in)));
        assertTrue(f(new BlockBurnEvent(block(16, 64, 0))));
        var fire = set(16, 64, 0, FIRE);
        // Fire at x 16 spreading into the claim is refused, and the source fire is put out on the
        // next tick; soul fire is left burning.
        assertFalse(f(new BlockSpreadEvent(in, fire)));
        assertEquals(FIRE, fire.getType());
        server.tick(1);
        assertEquals(AIR, fire.getType());
        var soul = set(16, 64, 1, SOUL_FIRE);
        assertFalse(f(new BlockSpreadEvent(block(15, 64, 1), soul)));
        server.tick(1);
        assertEquals(SOUL_FIRE, soul.getType());
        // Spread of something other than fire into the claim is not blocked.
        assertTrue(f(new BlockSpreadEvent(in, set(16, 64, 2, DIRT))));
        assertFalse(f(new BlockIgniteEvent(in, IgniteCause.FLINT_AND_STEEL, b)));
        assertLast(b, "protection.cannot-ignite");
        b.messages.clear();
        var arrow = e(Kind.ARROW, 20);
        StandInEntity.of(arrow).shooter = b;
        // For an arrow, its shooter Bob gets the refusal message.
        assertFalse(f(new BlockIgniteEvent(in, IgniteCause.ARROW, arrow)));
        assertLast(b, "protection.cannot-ignite");
        assertTrue(f(new BlockIgniteEvent(in, IgniteCause.FLINT_AND_STEEL, a)));
        // Lightning may ignite claimed blocks, but spread with no igniting entity may not.
        assertTrue(f(new BlockIgniteEvent(in, IgniteCause.LIGHTNING, null)));
        assertFalse(f(new BlockIgniteEvent(in, IgniteCause.SPREAD, null)));
        // allow-fire-spread lets claimed blocks burn, but the safe zone still refuses.
        config("claims.allow-fire-spread", true);
        assertTrue(f(new BlockBurnEvent(in)));
        zone(40);
        assertFalse(f(new BlockBurnEvent(block(40, 64, 0))));
    }

    @Test
    void j24Fluids() throws Exception {
        var wild = set(0, 64, -1, WATER);
        // Water from the wild into the claim is refused, while lava flowing out of it and water
        // moving within it pass.
        assertFalse(f(new BlockFromToEvent(wild, block(0, 64, 0))));
        assertTrue(f(new BlockFromToEvent(set(15, 64, 1, LAVA), block(16, 64, 1))));
        assertTrue(f(new BlockFromToEvent(set(14, 64, 0, WATER), block(15, 64, 0))));
        cmd(b, "g create Mine");
        tp(b, 20, 0);
        // Bob claims the chunk covering x 16 to 31 for Mine.
        cmd(b, "g claim");
        zone(40);
        // With allow-fluids-in, wild fluid may enter Farm, but fluid from Mine into Farm or into
        // the safe zone is still refused.
        config("claims.allow-fluids-in", true);
        assertTrue(f(new BlockFromToEvent(wild, block(0, 64, 0))));
        assertFalse(f(new BlockFromToEvent(set(16, 64, 0, WATER), block(15, 64, 0))));
        assertFalse(f(new BlockFromToEvent(set(48, 64, 0, WATER), block(40, 64, 0))));
    }

    @Test
    void j25Pistons() {
        var p = set(17, 64, 0, PISTON);
        // A wild piston at x 17 pushing west shoves x 16 into Farm, and an extending head at x 16
        // reaches x 15; both are refused, while pushing east is not.
        assertFalse(f(new BlockPistonExtendEvent(p, List.of(block(16, 64, 0)), BlockFace.WEST)));
        assertFalse(f(new BlockPistonExtendEvent(set(16, 64, 1, PISTON), List.of(), BlockFace.WEST)));
        assertTrue(f(new BlockPistonExtendEvent(p, List.of(block(18, 64, 0)), BlockFace.EAST)));
        // Retracting would pull x 15 out of the claim, so it is refused.
        assertFalse(f(new BlockPistonRetractEvent(p, List.of(block(15, 64, 0)))));
        // A piston working entirely inside Farm is allowed.
        assertTrue(f(new BlockPistonExtendEvent(set(10, 64, 0, PISTON), List.of(block(11, 64, 0)), BlockFace.EAST)));
        zone(40);
        assertFalse(f(new BlockPistonRetractEvent(set(40, 64, 0, PISTON), List.of())));
    }

    @Test
    void j26Explosions() throws Exception {
        var z = e(Kind.ZOMBIE, 20);
        // An explosion at x 20 whose block list reaches x 15 is refused, and the world still
        // records the two effects asserted at the zombie's position.
        assertFalse(f(new EntityExplodeEvent(z, z.getLocation(), new ArrayList<>(List.of(block(16, 64, 0), block(15, 64, 0))))));
        assertEquals(List.of("EXPLOSION 20.5 65.0 0.5", "ENTITY_GENERIC_EXPLODE 20.5 64.0 0.5"), world.effects);
        // A block explosion touching only wild blocks passes.
        assertTrue(f(new BlockExplodeEvent(block(20, 64, 0), new ArrayList<>(List.of(block(16, 64, 0))))));
        var frame = (Hanging) e(Kind.ITEM_FRAME, 5);
        var stand = e(Kind.ARMOR_STAND, 5);
        // Item frames and armour stands inside Farm are shielded from explosions until
        // allow-explosions is turned on.
        assertFalse(f(new HangingBreakEvent(frame, RemoveCause.EXPLOSION)));
        assertFalse(f(new EntityDamageEvent(stand, BLOCK_EXPLOSION, 5)));
        assertFalse(f(new EntityDamageByEntityEvent(z, stand, ENTITY_EXPLOSION, 5)));
        zone(40);
        config("claims.allow-explosions", true);
        assertTrue(f(new HangingBreakEvent(frame, RemoveCause.EXPLOSION)));
        assertTrue(f(new EntityDamageEvent(stand, BLOCK_EXPLOSION, 5)));
        var chest = set(1, 64, 1, CHEST);
        lock(chest);
        var support = block(2, 63, 2);
        var top = set(2, 65, 2, OAK_DOOR);
        lock(set(2, 64, 2, OAK_DOOR));
        var loose = set(4, 64, 4, STONE);
        // With explosions allowed, only the loose stone is destroyed; the locked chest, the stone
        // in the safe zone and the locked door's top all survive.
        var blast = new ArrayList<>(List.of(loose, chest, set(40, 64, 0, STONE), top));
        assertTrue(server.explode(new BlockExplodeEvent(block(20, 64, 0), blast), blast));
        assertEquals(List.of(AIR, CHEST, STONE, OAK_DOOR),
                List.of(loose.getType(), chest.getType(), block(40, 64, 0).getType(), top.getType()));
        blast = new ArrayList<>(List.of(support, top));
        assertTrue(f(new EntityExplodeEvent(z, z.getLocation(), blast)));
        assertEquals(2, blast.size());
        // An explosion centred in the safe zone is refused even when it lists no blocks.
        assertFalse(f(new EntityExplodeEvent(z, new Location(world, 40, 64, 0), new ArrayList<>())));
    }

    @Test
    void j27Entities() {
        var cow = e(Kind.COW, 5);
        var stand = e(Kind.ARMOR_STAND, 5);
        var wolf = e(Kind.WOLF, 5);
        StandInEntity.of(wolf).owner = b.getUniqueId();
        // Bob may not hurt animals or villagers in Farm, and hitting an armour stand counts as
        // breaking.
        assertFalse(b.attack(cow));
        assertLast(b, "protection.cannot-hurt-animal");
        assertFalse(b.attack(e(Kind.VILLAGER, 5)));
        assertFalse(b.attack(stand));
        assertLast(b, "protection.cannot-break");
        // His own wolf, a hostile hoglin and a cow in the wild are allowed targets, and Alice may
        // hit Farm's cow.
        assertTrue(b.attack(wolf));
        assertTrue(b.attack(e(Kind.HOGLIN, 5)));
        assertTrue(b.attack(e(Kind.COW, 20)));
        assertTrue(a.attack(cow));
        var arrow = e(Kind.ARROW, 5);
        StandInEntity.of(arrow).shooter = b;
        // Damage from an arrow shot by Bob is judged as Bob's.
        assertFalse(f(new EntityDamageByEntityEvent(arrow, e(Kind.ITEM_FRAME, 5), PROJECTILE, 1)));
        assertFalse(f(new PlayerInteractEntityEvent(b, cow)));
        assertLast(b, "protection.cannot-interact");
        assertTrue(f(new PlayerInteractEntityEvent(b, wolf)));
        assertFalse(f(new PlayerArmorStandManipulateEvent(b, (ArmorStand) stand)));
        var cart = (Vehicle) e(Kind.MINECART, 5);
        // Damaging a minecart with Bob's arrow is reported to Bob as breaking; Alice may destroy
        // the cart, but Bob may neither destroy nor place one.
        assertFalse(f(new VehicleDamageEvent(cart, arrow)));
        assertLast(b, "protection.cannot-break");
        assertFalse(f(new VehicleDestroyEvent(cart, b)));
        assertTrue(f(new VehicleDestroyEvent(cart, a)));
        assertFalse(f(new EntityPlaceEvent(cart, b)));
        var painting = (Hanging) e(Kind.PAINTING, 5);
        assertFalse(f(new HangingPlaceEvent(painting, b)));
        assertLast(b, "protection.cannot-place");
        // Only Alice may break the painting; a zombie is refused just like Bob.
        assertFalse(f(new HangingBreakByEntityEvent(painting, b, RemoveCause.ENTITY)));
        assertFalse(f(new HangingBreakByEntityEvent(painting, e(Kind.ZOMBIE, 5), RemoveCause.ENTITY)));
        assertTrue(f(new HangingBreakByEntityEvent(painting, a, RemoveCause.ENTITY)));
    }

    @Test
    void j28EntitiesChangeBlocks() {
        var st = set(1, 64, 1, STONE);
        // Endermen, withers and wither skulls cannot change blocks in Farm, while an enderman in
        // the wild can.
        for (var k : List.of(Kind.ENDERMAN, Kind.WITHER, Kind.WITHER_SKULL))
            assertFalse(f(new EntityChangeBlockEvent(e(k, 5), st)));
        assertTrue(f(new EntityChangeBlockEvent(e(Kind.ENDERMAN, 20), set(20, 64, 0, STONE))));
        var farm = set(2, 63, 2, FARMLAND);
        var mount = e(Kind.COW, 2);
        // A cow trampling farmland is judged by its rider: no rider or Bob is refused, Alice is
        // allowed.
        assertFalse(f(new EntityChangeBlockEvent(mount, farm)));
        StandInEntity.of(mount).passengers.add(b);
        assertFalse(f(new EntityChangeBlockEvent(mount, farm)));
        assertFalse(f(new EntityInteractEvent(mount, farm)));
        StandInEntity.of(mount).passengers.set(0, a);
        assertTrue(f(new EntityChangeBlockEvent(mount, farm)));
        assertTrue(f(new EntityInteractEvent(mount, set(3, 64, 3, TURTLE_EGG))));
        // A riderless zombie cannot trample in Farm but can in the wild, and a mob in the safe
        // zone is refused.
        assertFalse(f(new EntityInteractEvent(e(Kind.ZOMBIE, 3), block(3, 64, 3))));
        assertTrue(f(new EntityInteractEvent(e(Kind.ZOMBIE, 20), set(20, 63, 0, FARMLAND))));
        zone(40);
        assertFalse(f(new EntityChangeBlockEvent(e(Kind.COW, 40), set(40, 64, 0, STONE))));
    }

    @Test
    void j29HoppersAndGolems() {
        var chest = set(2, 65, 2, CHEST);
        var hop = set(2, 64, 2, HOPPER);
        // A hopper below a Farm chest may pull from it, but moving items from the claim into a
        // wild hopper at x 16 is refused.
        assertTrue(f(new InventoryMoveItemEvent(inv(chest), inv(hop), false)));
        assertFalse(f(new InventoryMoveItemEvent(inv(set(15, 64, 0, CHEST)), inv(set(16, 64, 0, HOPPER)), false)));
        var golem = e(Kind.IRON_GOLEM, 5);
        // A golem inside Farm may target a Farm barrel and one from the wild may not, while wild
        // chests stay open to it.
        assertTrue(golem(golem, set(6, 64, 6, BARREL)));
        assertFalse(golem(e(Kind.IRON_GOLEM, 20), block(6, 64, 6)));
        assertTrue(golem(e(Kind.IRON_GOLEM, 20), set(20, 64, 1, CHEST)));
        lock(chest);
        // Once the chest is locked, both the hopper and the golem are refused, including at the
        // chest set beside it.
        assertFalse(f(new InventoryMoveItemEvent(inv(chest), inv(hop), false)));
        assertFalse(golem(golem, set(3, 65, 2, CHEST)));
        var c = member();
        // A hopper locked by Carl is still refused; once Alice owns both locks the transfer
        // passes.
        run(c, hop, "g lock");
        assertFalse(f(new InventoryMoveItemEvent(inv(chest), inv(hop), false)));
        run(a, hop, "g unlock");
        lock(hop);
        assertTrue(f(new InventoryMoveItemEvent(inv(chest), inv(hop), false)));
    }

    /**
     * Fires the book-take event, so the block passed in must hold a lectern.
     */
    boolean take(StandInPlayer p, Block l) {
        return f(new PlayerTakeLecternBookEvent(p, (Lectern) l.getState(false)));
    }

    @Test
    void j30Lectern() {
        var l = set(1, 64, 1, LECTERN);
        // Taking the book counts as using a container: Bob is refused and Alice is not, and an
        // ally with containers permission may take it until the lectern is locked.
        assertFalse(take(b, l));
        assertLast(b, "protection.cannot-interact");
        assertTrue(take(a, l));
        ally();
        cmd(a, "g allyperm containers on");
        assertTrue(take(b, l));
        lock(l);
        assertFalse(take(b, l));
    }
}
