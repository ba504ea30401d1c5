/*
 * Runs the plugin through server start, stop, reload and ticking, and checks what ends up in the
 * data folder under plugins/GroupsAndClaims. It covers the config and message files written on
 * enable, groups.yml saved on stop and by autosave, and a full format 2 round trip. It also covers
 * conversion of the older per-group layout, claims in worlds that load later, the inactivity
 * sweep, leader handover and the clamping of settings. Tests that swap in a data file stop first,
 * then write, then start, so a save made while stopping cannot replace the edited text.
 */
package com.example.GroupsAndClaims;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardOpenOption.APPEND;
import static org.junit.jupiter.api.Assertions.*;

import com.example.GroupsAndClaims.model.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTest {
    static final String OW = "minecraft:overworld";
    /**
     * Timestamp 31 days (31 × 86,400,000 ms) before the class loads; the sweep tests store it as a
     * last activity so that player counts as inactive.
     */
    static final long OLD = System.currentTimeMillis() - 31 * 86_400_000L;

    Path data(String f) { return dir.resolve("plugins/GroupsAndClaims/" + f); }

    /**
     * Builds the name-based UUID from "OfflinePlayer:" plus the name; the tests use it
     * interchangeably with getUniqueId() of joined players, which lets them reach players who are
     * offline or never joined.
     */
    static UUID id(String n) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(UTF_8)); }

    /**
     * Stopping saves groups.yml (j43 reads format-version 2 right after stop()), so the text must
     * be written after stopping or it would be overwritten.
     */
    void restartWith(String groups) throws Exception {
        stop();
        Files.writeString(data("groups.yml"), groups);
        start(false);
    }

    /** Waits for the background writer; false when groups.yml did not appear. */
    boolean saved(int ms) throws Exception {
        // Polls every 20 ms for at most ms / 20 rounds, so saved(3000) waits through up to 150
        // polls; it can only detect a save when groups.yml was absent beforehand, which is why j42
        // deletes the file between checks.
        for (int i = 0; i < ms / 20 && !Files.exists(data("groups.yml")); i++) Thread.sleep(20);
        return Files.exists(data("groups.yml"));
    }

    /**
     * Goes through the group manager's position lookup rather than one group's map, so it
     * exercises the same path the plugin uses.
     */
    Lock lk(int x, int y, int z) { return plugin.groups().lockAt(new BlockPos(OW, x, y, z)); }

    @Test
    void j1EnableWritesFilesAndStopSaves() throws Exception {
        // Enabling alone must produce config.yml and messages.yml; groups.yml is only read after
        // server.stop, which shows that stopping saves the claim made here.
        assertTrue(Files.exists(data("config.yml")) && Files.exists(data("messages.yml")));
        var a = leader("Alice", "Farm");
        // leader() leaves one claimed chunk, so the message reads 1 used of the 10 allowed by
        // default.
        assertLast(a, "claim.claimed", "used", 1, "max", 10);
        assertFalse(join("Bob").breakBlock(block(1, 64, 1)));
        server.stop();
        assertTrue(Files.readString(data("groups.yml")).contains("name: Farm"));
    }

    @Test
    void j2Reload() throws Exception {
        var a = join("Alice");
        // A joined player without permission is refused, while the console may reload.
        cmd(a, "g reload");
        assertLast(a, "general.no-permission");
        var m = data("messages.yml");
        // Rewriting the reload message lets the console output prove that messages.yml was read
        // again.
        Files.writeString(m, Files.readString(m).replace("GroupsAndClaims reloaded.", "Done."));
        // The appended keys change two settings at once: a minimum name length of 5 rejects "Farm"
        // (4 letters) but accepts "Farms", and a 10 s autosave must write within 200 ticks at 20
        // ticks per second.
        Files.writeString(data("config.yml"), "\nstorage.autosave-seconds: 10\ngroup.name.min-length: 5\n", APPEND);
        console("g reload");
        assertEquals("Done.", consoleLast());
        cmd(a, "g create Farm");
        assertLast(a, "name.too-short", "min", 5, "max", 20);
        cmd(a, "g create Farms");
        server.tick(200);
        assertTrue(saved(3000), "autosave restarted with the new period");
    }

    @Test
    void j42AutosaveOnlyWhenChangedSurvivesCrash() throws Exception {
        config("group.inactivity-days", 0); // the sweep always marks storage changed
        var a = leader("Alice", "Farm");
        // Ticking 1199 and then 1 more pins the autosave to exactly the 1200th tick; this first
        // save happens because creating Farm changed the storage.
        server.tick(1199);
        assertFalse(saved(300));
        server.tick(1);
        assertTrue(saved(3000));
        // With the file deleted, saved() can see the next write, and a period of 1200 ticks with
        // no change must leave it absent.
        Files.delete(data("groups.yml"));
        server.tick(1200);
        assertFalse(saved(300), "nothing changed");
        // sethome counts as a change, so the following period writes again.
        cmd(a, "g sethome");
        server.tick(1200);
        assertTrue(saved(3000));
        start(false); // as after a crash: the old server never saved on stop
        // The claim and the home come back from the autosaved file alone.
        assertFalse(join("Bob").breakBlock(block(1, 64, 1)));
        assertNotNull(group("Farm").home());
    }

    @Test
    void v2RoundTripKeepsEverything() throws Exception {
        var a = leader("Alice", "Farm");
        var gm = plugin.groups();
        var f = group("Farm");
        member("Bob", a, "Farm");
        member("Cid", a, "Farm");
        gm.promote(f, id("Cid"));
        var o = gm.create("Mine", id("Dan"));
        var x = gm.create("Oak", id("Eve"));
        gm.ally(f, o);
        // Oak asks Farm for an alliance that Farm never answers, so the request must survive the
        // restart still pending.
        gm.requestAlliance(x, f);
        gm.invite(id("Fay"), x);
        gm.setAllyPermission(f, AllyPermission.DOORS, true);
        gm.setHome(f, HomePos.of(new Location(world, 3.5, 64, 4.5, 90, 0)));
        var lock = new Lock(a.getUniqueId(), Role.MODERATOR);
        lock.allowed().add(id("Dan"));
        // One lock spans two stacked blocks; after the reload both positions must resolve to the
        // same Lock instance, not two copies.
        gm.addLock(f, List.of(new BlockPos(OW, 1, 64, 1), new BlockPos(OW, 1, 65, 1)), lock);
        gm.addZone(new ChunkPos(OW, 5, 5), true);
        gm.addZone(new ChunkPos(OW, 6, 6), false);
        var home = f.home();
        // Comparing the full serialised text before and after the restart catches any field that
        // the targeted asserts below miss.
        var before = plugin.storage().serialize(gm);
        restart();
        gm = plugin.groups();
        f = group("Farm");
        assertEquals(before, plugin.storage().serialize(gm));
        // Bob joined as a member and Cid was promoted, so the roles read LEADER, MEMBER,
        // MODERATOR.
        assertEquals(List.of(Role.LEADER, Role.MEMBER, Role.MODERATOR),
                List.of(f.roleOf(a.getUniqueId()), f.roleOf(id("Bob")), f.roleOf(id("Cid"))));
        assertSame(f, gm.owner(new ChunkPos(OW, 0, 0)));
        assertTrue(f.isAlliedWith(group("Mine")) && group("Mine").isAlliedWith(f));
        assertTrue(f.allowsAllies(AllyPermission.DOORS));
        assertEquals(home, f.home());
        assertSame(lk(1, 64, 1), lk(1, 65, 1));
        assertEquals(Role.MODERATOR, lk(1, 64, 1).role());
        assertTrue(lk(1, 64, 1).allowed().contains(id("Dan")));
        assertSame(group("Oak"), gm.inviteFor(id("Fay")));
        assertTrue(gm.hasAllyRequest(f, group("Oak")));
        assertTrue(gm.isSafeZone(new ChunkPos(OW, 5, 5)) && gm.isNeutralZone(new ChunkPos(OW, 6, 6)));
        console("g info Farm"); // the members are offline, their names known from the earlier run
        // Members are listed by rank with their role letter: the leader first, then moderator Cid,
        // then Bob.
        assertTrue(server.getConsoleSender().messages.contains("Members: [L] Alice, [M] Cid, [G] Bob"));
        // The lowercase "bob" still resolves to the stored name Bob.
        is(join("Alice"), "g kick bob", "group.kicked", "player", "Bob");
    }

    @Test
    void j43LegacyConversion() throws Exception {
        // The legacy layout keys groups by name at the top level and writes each lock as one
        // string per block with world, coordinates, owner and role; "farm" and "Farm" differ only
        // in case, and the asserts expect Alice's group to load as Farm_2 while farm keeps Cid.
        var legacy = """
                farm:
                  leader: %s
                  claims: ["world:1:0"]
                Farm:
                  leader: %s
                  members: [%s]
                  claims: ["world:0:0"]
                  allies: [farm]
                  locks: ["world:1:64:1:%2$s:MEMBER", "world:1:65:1:%2$s:MEMBER",
                    "world:1:67:1:%2$s:MEMBER", "world:2:64:1:%2$s:MODERATOR"]
                pending_invites:
                  %s: Farm
                spawn_safe_zones:
                  chunks: ["world:5:5"]
                """.formatted(id("Cid"), id("Alice"), id("Bob"), id("Dan"));
        // restartWith stops first, so the legacy text is exactly what the next start reads.
        restartWith(legacy);
        // The legacy world name "world" resolves to the overworld key, since chunk world:0:0
        // belongs to Farm_2 at OW 0,0.
        var g = group("Farm_2");
        assertEquals("Farm_2", g.name());
        assertEquals(id("Alice"), g.leader());
        assertTrue(g.contains(id("Bob")) && g.isAlliedWith(group("farm")));
        assertEquals(id("Cid"), group("farm").leader());
        assertSame(g, plugin.groups().owner(new ChunkPos(OW, 0, 0)));
        assertSame(g, plugin.groups().inviteFor(id("Dan")));
        assertTrue(plugin.groups().isSafeZone(new ChunkPos(OW, 5, 5)));
        // Blocks at y 64 and 65 share an owner and role and merge into one lock; y 67 is not
        // adjacent to them, and 2:64:1 is adjacent but carries MODERATOR, so both stay separate.
        assertSame(lk(1, 64, 1), lk(1, 65, 1));
        assertNotSame(lk(1, 64, 1), lk(1, 67, 1));
        assertNotSame(lk(1, 64, 1), lk(2, 64, 1));
        // Conversion keeps the original text verbatim in a backup beside the data file.
        var backup = data("groups.yml.v1-backup");
        assertEquals(legacy, Files.readString(backup));
        stop();
        assertTrue(Files.readString(data("groups.yml")).contains("format-version: 2"));
        // A second legacy conversion must leave the existing backup untouched.
        restartWith(legacy.replace("farm:", "oak:"));
        assertNotNull(group("oak"));
        assertEquals(legacy, Files.readString(backup), "the first backup is kept");
    }

    @Test
    void j44PendingWorldActivatesOnLoad() throws Exception {
        // Maps the saved world name old onto world, so "old:0:0" below lands in the overworld
        // while "mine" stays unknown.
        Files.writeString(data("config.yml"), "\nworld-remap.old: world\n", APPEND);
        var log = new StringBuilder();
        // Collects raw message text from the plugin logger during the restart; the finally block
        // removes the handler so it does not outlive this test.
        var h = new StreamHandler() {
            @Override
            public void publish(LogRecord r) { log.append(r.getMessage()); }
        };
        var logger = Logger.getLogger("GroupsAndClaims");
        logger.addHandler(h);
        try {
            restartWith("""
                    format-version: 2
                    groups:
                    - name: Farm
                      leader: %s
                      claims: ["old:0:0", "mine:1:1"]
                      home: "mine:20.5:64.0:20.5:0.0:0.0"
                      locks:
                      - {owner: %1$s, role: MEMBER, blocks: ["mine:20:64:20"]}
                    safe-zones: ["mine:3:3"]
                    """.formatted(id("Alice")));
        } finally {
            logger.removeHandler(h);
        }
        // Loading reports the unknown world mine in the log.
        assertTrue(log.toString().contains("[mine]"), log.toString());
        var gm = plugin.groups();
        var f = group("Farm");
        assertSame(f, gm.owner(new ChunkPos(OW, 0, 0)));
        // Entries for mine are held back: neither the later key test:mine nor the raw name mine
        // owns chunk 1,1 until the world exists.
        var live = new ChunkPos("test:mine", 1, 1);
        assertNull(gm.owner(live));
        // Creating the world under the key test:mine activates the held claim, lock, home and safe
        // zone under that key.
        server.createWorld("mine", "test:mine");
        assertSame(f, gm.owner(live));
        assertNull(gm.owner(new ChunkPos("mine", 1, 1)));
        assertNotNull(gm.lockAt(new BlockPos("test:mine", 20, 64, 20)));
        assertEquals("test:mine", f.home().world());
        assertTrue(gm.isSafeZone(new ChunkPos("test:mine", 3, 3)));
    }

    @Test
    void j45InactivitySweep() {
        var a = leader("Alice", "Farm");
        var f = group("Farm");
        var b = join("Bob");
        // Bob joins Farm through the manager and then quits, so he is offline when the sweep runs.
        plugin.groups().join(f, b.getUniqueId());
        server.quit(b);
        // Zed creates Old and quits, leaving Old without an online member.
        var z = join("Zed");
        cmd(z, "g create Old");
        server.quit(z);
        f.lastActive().put(a.getUniqueId(), OLD);
        f.lastActive().put(id("Bob"), OLD);
        group("Old").lastActive().put(id("Zed"), OLD);
        // The sweep runs on tick 1200 (60 s at 20 ticks per second); one tick earlier Bob is still
        // a member.
        server.tick(20 * 60 - 1);
        assertTrue(f.contains(id("Bob")));
        server.tick(1);
        assertFalse(f.contains(id("Bob")));
        // Old held only the inactive Zed, so the whole group is deleted and the online Alice is
        // told.
        assertNull(group("Old"));
        assertLast(a, "inactivity.group-deleted", "group", "Old");
        assertEquals(a.getUniqueId(), f.leader(), "online players are never inactive");
    }

    @Test
    void inactiveLeaderPassesToNewestActiveModerator() {
        leader("Alice", "Farm");
        var gm = plugin.groups();
        var f = group("Farm");
        long now = System.currentTimeMillis(), day = 86_400_000L;
        var names = List.of("Bob", "Cid", "Dan", "Eve");
        // Last activity for Bob, Cid, Dan and Eve is 5 days ago, 1 day ago, OLD and now; only the
        // first three are promoted to moderator.
        var when = List.of(now - 5 * day, now - day, OLD, now);
        for (int i = 0; i < 4; i++) {
            var p = join(names.get(i));
            gm.join(f, p.getUniqueId());
            if (i < 3) gm.promote(f, p.getUniqueId());
            server.quit(p);
            f.lastActive().put(p.getUniqueId(), when.get(i));
        }
        // Alice goes offline with OLD activity, making the leader inactive; Gus joins with OLD
        // activity but stays online.
        server.quit(server.player("Alice"));
        f.lastActive().put(id("Alice"), OLD);
        var gus = join("Gus");
        gm.join(f, gus.getUniqueId());
        f.lastActive().put(gus.getUniqueId(), OLD);
        var hal = join("Hal");
        // Oak's leader Hal goes inactive and its only other member, Ivy, is no moderator, which
        // covers the fallback to a plain member.
        var oak = gm.create("Oak", hal.getUniqueId());
        gm.join(oak, id("Ivy"));
        server.quit(hal);
        oak.lastActive().put(hal.getUniqueId(), OLD);
        server.tick(20 * 60);
        assertEquals(id("Ivy"), oak.leader(), "a member when no moderator is active");
        // Of the active moderators, Cid (1 day) is newer than Bob (5 days), so Cid leads; Dan at
        // OLD is passed over.
        assertEquals(id("Cid"), f.leader());
        // After the handover Alice and Dan read as MEMBER, Bob keeps MODERATOR, and Eve and Gus
        // stay members.
        assertEquals(List.of(Role.MEMBER, Role.MODERATOR, Role.MEMBER, Role.MEMBER, Role.MEMBER),
                List.of(f.roleOf(id("Alice")), f.roleOf(id("Bob")), f.roleOf(id("Dan")),
                        f.roleOf(id("Eve")), f.roleOf(gus.getUniqueId())));
        // Gus is online, so he receives the announcement.
        assertLast(gus, "inactivity.new-leader", "group", "Farm", "player", "Cid");
    }

    @Test
    void settingsClamp() throws Exception {
        // The value text continues with further key lines, so this one call sets all eleven
        // settings.
        config("group.starting-claims", """
                -1
                group.claim-growth-per-week: -1
                group.max-locks-per-chunk: -1
                group.inactivity-days: -1
                group.home.warmup-seconds: -1
                group.home.cooldown-seconds: -1
                group.name.min-length: 5
                group.name.max-length: 3
                webmap.fill-opacity: -0.2
                storage.autosave-seconds: 1
                pvp.timer-duration-seconds: 0""");
        var s = plugin.settings();
        // Negative counts and durations become 0, a maximum name length of 3 is raised to the
        // minimum of 5, opacity -0.2 becomes 0.0, an autosave of 1 s rises to 10 s, and a PvP
        // timer of 0 s gives 0 ms.
        assertEquals(List.of(0, 0, 0, 0L, 0, 0, 5, 0.0, 10, 0L),
                List.of(s.startingClaims, s.claimGrowthPerWeek, s.maxLocksPerChunk, s.inactivityDays,
                        s.homeWarmupSeconds, s.homeCooldownSeconds, s.maxNameLength, s.webMapFillOpacity,
                        s.autosaveSeconds, s.pvpTimerMillis));
        // Opacity is capped at the top as well: 1.5 reads back as 1.0.
        config("webmap.fill-opacity", 1.5);
        assertEquals(1.0, plugin.settings().webMapFillOpacity);
    }

    @Test
    void messagesFallBack() throws Exception {
        // The file now holds a single key, so every other message must come from the defaults.
        Files.writeString(data("messages.yml"), "admin:\n  bypass-on: \"&aMine\"\n");
        plugin.reload();
        // The file's own text wins, with "&aMine" compared as "Mine".
        assertEquals("Mine", text("admin.bypass-on"));
        // A key missing from the file falls back to its default, and a key unknown everywhere
        // comes back as the key itself.
        assertEquals("GroupsAndClaims reloaded.", text("admin.reloaded"));
        assertEquals("no.such.key", text("no.such.key"));
        // Placeholders are filled by name, here used 3 and max 10.
        assertEquals("Chunk claimed (3/10).", text("claim.claimed", "used", 3, "max", 10));
    }
}
