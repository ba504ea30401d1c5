/*
 * Exercises block locks from command to gameplay: the lock, unlock, lockinfo, lockadd and
 * lockremove commands aimed at a block, what happens when players open, break or extend a locked
 * block, and the group manager's permission checks behind all of it. Every test starts with Alice
 * leading Farm, which claims the chunk holding blocks 0 to 15 on x and z, and Carl as a plain
 * member.
 */
package com.example.GroupsAndClaims;

import static com.example.GroupsAndClaims.model.AllyPermission.*;
import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.GroupsAndClaims.model.*;
import java.util.List;
import java.util.UUID;
import org.bukkit.block.Block;
import org.junit.jupiter.api.*;
import standin.StandInPlayer;

class LockTest extends ServerTest {
    StandInPlayer a, c;

    @BeforeEach
    void setup() {
        a = leader("Alice", "Farm");
        c = member("Carl", a, "Farm");
    }

    /**
     * Reads only Farm's own lock map, keyed by block position, so locks of other groups stay
     * invisible here.
     */
    Lock lockOn(Block bl) {
        return group("Farm").locks().get(BlockPos.of(bl));
    }

    @Test
    void j31LockAndUnlock() throws Exception {
        var door = set(2, 64, 2, OAK_DOOR);
        var top = set(2, 65, 2, OAK_DOOR);
        // Locking the top half of a door covers the lower half with the same Lock instance, and
        // one chest half covers its neighbour the same way.
        run(a, top, "g lock");
        assertLast(a, "lock.locked");
        assertNotNull(lockOn(door));
        assertSame(lockOn(door), lockOn(top));
        run(a, door, "g lock");
        assertLast(a, "lock.already-locked");
        var l = set(1, 64, 2, CHEST);
        var r = set(1, 64, 3, CHEST);
        run(c, l, "g lock");
        assertNotNull(lockOn(r));
        assertSame(lockOn(l), lockOn(r));
        // Carl, a plain member, cannot remove a lock that Alice made as leader.
        run(c, door, "g unlock");
        assertLast(c, "lock.no-seniority");
        // Unlocking through the right half also removes the shared lock from the left half.
        run(a, r, "g unlock");
        assertLast(a, "lock.unlocked");
        assertNull(lockOn(l));
        run(a, r, "g unlock");
        assertLast(a, "lock.not-locked");
        run(a, set(2, 64, 0, STONE), "g lock");
        assertLast(a, "lock.look-at-lockable");
        // Clearing the messages makes the next assertLast see a new message rather than the one
        // just checked.
        a.messages.clear();
        run(a, set(9, 64, 9, CHEST), "g lock");
        assertLast(a, "lock.look-at-lockable");
        // x 16 lies in the next chunk, outside Farm's claim.
        tp(a, 14, 0);
        run(a, set(16, 64, 0, CHEST), "g lock");
        assertLast(a, "lock.only-own-claims");
        // The door lock already sits in this chunk, so a limit of 1 refuses the barrel.
        config("group.max-locks-per-chunk", 1);
        run(a, set(13, 64, 0, BARREL), "g lock");
        assertLast(a, "lock.limit-reached", "max", 1);
    }

    @Test
    void j32LockInfo() {
        var d = join("Dan");
        var chest = set(1, 64, 2, CHEST);
        run(d, chest, "g lockinfo");
        assertLast(d, "lock.not-locked");
        run(a, chest, "g lock");
        cmd(a, "g lockadd Carl");
        run(d, chest, "g lockinfo");
        var n = d.messages.size();
        // Dan, outside the group, still sees the owner with role letter and the names on the
        // allowed list.
        assertEquals(List.of(text("lock.info-owner") + "[L] Alice", text("lock.info-allowed", "players", "Carl")),
                d.messages.subList(n - 2, n));
        tp(d, 14, 0);
        run(d, set(16, 64, 0, CHEST), "g lockinfo");
        // Outside any claim lockinfo answers not-claimed instead of not-locked.
        assertLast(d, "lock.not-claimed");
    }

    @Test
    void j33LockAddRemove() {
        var b = join("Bob");
        cmd(b, "g create Mine");
        join("Dan");
        var chest = set(1, 64, 2, CHEST);
        run(a, chest, "g lock");
        // Bob leads Mine, which is not yet allied, so he cannot be added; once both sides send
        // requests the alliance forms and adding works.
        cmd(a, "g lockadd Bob");
        assertLast(a, "lock.add-group-or-ally-only");
        cmd(a, "g allyrequest Mine");
        cmd(b, "g allyrequest Farm");
        cmd(a, "g lockadd Bob");
        assertLast(a, "lock.added", "player", "Bob");
        // Names match regardless of case, so "bob" is the entry already there.
        cmd(a, "g lockadd bob");
        assertLast(a, "lock.already-added");
        cmd(a, "g lockadd Dan");
        assertLast(a, "lock.add-group-or-ally-only");
        cmd(a, "g lockadd Alice");
        assertLast(a, "lock.cannot-add-self");
        // Only the owner may change who is allowed, even on a block the member targets directly.
        run(c, chest, "g lockadd Carl");
        assertLast(c, "lock.owner-only");
        cmd(a, "g lockremove Bob");
        assertLast(a, "lock.removed", "player", "Bob");
        cmd(a, "g lockremove Bob");
        assertLast(a, "lock.not-added");
        assertTrue(lockOn(chest).allowed().isEmpty());
    }

    @Test
    void j34LocksInPlay() {
        var d = join("Dan");
        var chest = set(1, 64, 2, CHEST);
        run(a, chest, "g lock");
        // Neither an outsider nor a member missing from the list can open the chest.
        assertFalse(d.use(chest));
        assertLast(d, "lock.is-locked");
        assertFalse(c.use(chest));
        cmd(a, "g lockadd Carl");
        assertTrue(c.use(chest));
        // Carl is let in and told whose lock it is, yet being allowed still does not let him break
        // the chest.
        assertLast(c, "lock.locked-by", "role", "L", "player", "Alice");
        assertFalse(c.breakBlock(chest));
        assertLast(c, "lock.is-locked");
        var side = block(1, 64, 3);
        assertTrue(a.place(side, CHEST));
        // The lock spreads to a chest placed beside it only after one tick.
        assertNull(lockOn(side));
        server.tick(1);
        assertSame(lockOn(chest), lockOn(side));
        // The owner may break the block, and breaking it deletes the lock.
        assertTrue(a.breakBlock(chest));
        assertLast(a, "lock.removed-on-break");
        assertNull(lockOn(chest));
    }

    @Test
    void permissionRules() {
        var gm = plugin.groups();
        var farm = group("Farm");
        var b = join("Bob");
        cmd(b, "g create Mine");
        var d = join("Dan");
        server.op("Dan");
        UUID A = a.getUniqueId(), B = b.getUniqueId(), C = c.getUniqueId(), D = d.getUniqueId();
        // home is Farm's chunk, wild is unclaimed, and zone becomes a neutral zone through addZone
        // with false.
        var home = ChunkPos.of(block(0, 64, 0));
        var wild = ChunkPos.of(block(20, 64, 0));
        var zone = ChunkPos.of(block(40, 64, 0));
        gm.addZone(zone, false);
        assertTrue(gm.canBuild(A, home));
        assertTrue(gm.canBuild(C, home));
        assertTrue(gm.canBuild(B, wild));
        // A neutral zone refuses even the leader, and an operator without bypass gets no rights in
        // Farm.
        assertFalse(gm.canBuild(A, zone));
        assertFalse(gm.canBuild(D, home));
        gm.ally(farm, group("Mine"));
        // An alliance alone grants nothing; BUILD must be switched on, and it does not imply DOORS
        // or CONTAINERS.
        assertFalse(gm.canBuild(B, home));
        assertFalse(gm.hasAccess(B, farm, DOORS));
        gm.setAllyPermission(farm, BUILD, true);
        assertTrue(gm.canBuild(B, home));
        assertFalse(gm.hasAccess(B, farm, CONTAINERS));
        assertFalse(gm.hasAccess(D, farm, DOORS));
        // lead is Alice's lock at LEADER role with Bob allowed; mem belongs to an unknown player
        // at MEMBER role.
        var lead = new Lock(A, Role.LEADER);
        lead.allowed().add(B);
        var mem = new Lock(UUID.randomUUID(), Role.MEMBER);
        assertTrue(gm.canUseLock(A, lead, farm));
        assertTrue(gm.canUseLock(B, lead, farm));
        // Carl, a member, can use neither lock, while Alice, owner of one and ranked above MEMBER,
        // can use both; an allowed player may use a lock but not remove it.
        assertFalse(gm.canUseLock(C, lead, farm));
        assertFalse(gm.canUseLock(C, mem, farm));
        assertTrue(gm.canUseLock(A, mem, farm));
        assertFalse(gm.canUseLock(D, mem, farm));
        assertFalse(gm.canRemoveLock(B, lead, farm));
        assertTrue(gm.canRemoveLock(A, mem, farm));
        assertFalse(gm.canRemoveLock(D, mem, farm));
        // Toggling admin bypass gives Dan every right, and toggling it again takes them back.
        cmd(d, "g admin bypass");
        assertLast(d, "admin.bypass-on");
        assertTrue(gm.canBuild(D, zone));
        assertTrue(gm.hasAccess(D, farm, CONTAINERS));
        assertTrue(gm.canUseLock(D, lead, farm));
        assertTrue(gm.canRemoveLock(D, lead, farm));
        cmd(d, "g admin bypass");
        assertFalse(gm.canBuild(D, home));
    }
}
