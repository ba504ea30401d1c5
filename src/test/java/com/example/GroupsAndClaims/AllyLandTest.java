package com.example.GroupsAndClaims;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class AllyLandTest extends ServerTest {
    static final long DAY = 86_400_000L;

    StandInPlayer lead(String name, String group) {
        var p = join(name);
        cmd(p, "g create " + group);
        return p;
    }

    StandInPlayer op() {
        server.op("Op");
        return join("Op");
    }

    @Test
    void j14Allies() {
        var a = leader("Alice", "Farm");
        var b = lead("Bob", "Mine");
        var c = lead("Cara", "Cave");
        is(a, "g allyrequest farm", "ally.cannot-ally-self");
        is(a, "g allyrequest Mine", "ally.request-sent", "group", "Mine");
        assertLast(b, "ally.request-received", "group", "Farm");
        is(a, "g acceptally Mine", "ally.no-request", "group", "Mine");
        is(b, "g acceptally farm", "ally.accepted", "group", "Farm");
        assertLast(a, "ally.your-request-accepted", "group", "Mine");
        is(a, "g allyrequest Mine", "ally.already-allied", "group", "Mine");
        cmd(c, "g allyrequest Farm");
        is(a, "g denyally Cave", "ally.denied", "group", "Cave");
        is(a, "g acceptally Cave", "ally.no-request", "group", "Cave");
        cmd(c, "g allyrequest Farm");
        is(a, "g allyrequest Cave", "ally.accepted", "group", "Cave");
        assertLast(c, "ally.your-request-accepted", "group", "Farm");
        var chest = set(2, 64, 2, CHEST);
        a.lookAt(chest);
        cmd(a, "g lock");
        cmd(a, "g lockadd Bob");
        assertTrue(b.use(chest));
        is(a, "g unally Mine", "ally.removed", "group", "Mine");
        assertLast(b, "ally.they-removed", "group", "Farm");
        assertTrue(b.messages.contains(text("ally.lock-access-revoked", "group", "Farm")));
        assertFalse(b.use(chest));
        is(a, "g unally Mine", "ally.not-allied", "group", "Mine");
    }

    @Test
    void j15AllyPerm() {
        var a = leader("Alice", "Farm");
        var m = member("Max", a, "Farm");
        var b = lead("Bob", "Mine");
        cmd(a, "g allyrequest Mine");
        cmd(b, "g acceptally Farm");
        var chest = set(2, 64, 2, CHEST);
        var dirt = set(3, 64, 3, DIRT);
        assertFalse(b.use(chest));
        assertFalse(b.breakBlock(dirt));
        is(m, "g allyperm containers on", "general.leader-only");
        is(a, "g allyperm containers on", "ally.perm-on", "permission", "containers");
        is(a, "g allyperm BUILD true", "ally.perm-on", "permission", "build");
        assertTrue(b.use(chest));
        assertFalse(b.use(set(5, 64, 5, OAK_DOOR)));
        assertTrue(b.breakBlock(dirt));
        cmd(m, "g allyperm");
        assertEquals(text("ally.perm-status", "permissions", "doors=off, containers=on, build=on"),
                m.messages.get(m.messages.size() - 2));
        is(a, "g allyperm build off", "ally.perm-off", "permission", "build");
        assertFalse(b.breakBlock(set(4, 64, 4, DIRT)));
    }

    @Test
    void j16ClaimUnclaim() throws Exception {
        var op = op();
        var a = leader("Alice", "Farm");
        is(a, "g claim", "claim.already-claimed");
        var chest = set(2, 64, 2, CHEST);
        a.lookAt(chest);
        cmd(a, "g lock");
        cmd(a, "g sethome");
        is(a, "g unclaim", "claim.unclaimed");
        is(a, "g unclaim", "claim.not-yours");
        is(a, "g home", "home.not-set");
        is(a, "g claim", "claim.claimed", "used", 1, "max", 10);
        is(a, "g lockinfo", "lock.not-locked");
        tp(op, 40, 0);
        cmd(op, "g setsafezone");
        tp(op, 56, 0);
        cmd(op, "g setneutralzone");
        tp(a, 40, 0);
        is(a, "g claim", "claim.in-safe-zone");
        tp(a, 56, 0);
        is(a, "g claim", "claim.in-neutral-zone");
        tp(a, 20, 0);
        is(a, "g claim", "claim.claimed", "used", 2, "max", 10);
        config("group.starting-claims", 2);
        tp(a, 72, 0);
        is(a, "g claim", "claim.limit-reached");
        config("group.starting-claims", 3);
        assertTrue(a.attack(join("Dave")));
        is(a, "g claim", "claim.in-combat");
    }

    @Test
    void j17NextGrowthInInfo() {
        var a = leader("Alice", "Farm");
        long t = System.currentTimeMillis() - 15 * DAY;
        group("Farm").setCreationTime(t);
        cmd(a, "g info");
        assertTrue(a.messages.contains("Claims: 1/14"));
        var fmt = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault());
        assertLast(a, "info.next-growth", "date", fmt.format(Instant.ofEpochMilli(t + 21 * DAY)));
    }

    @Test
    void claimLimitGrowsPerWholeWeek() throws Exception {
        config("group.starting-claims", 2);
        config("group.claim-growth-per-week", 3);
        var a = leader("Alice", "Farm");
        var g = group("Farm");
        long now = System.currentTimeMillis();
        g.setCreationTime(now + 30 * DAY);
        tp(a, 20, 0);
        is(a, "g claim", "claim.claimed", "used", 2, "max", 2);
        g.setCreationTime(now - 7 * DAY + 60_000);
        tp(a, 40, 0);
        is(a, "g claim", "claim.limit-reached");
        g.setCreationTime(now - 7 * DAY - 60_000);
        is(a, "g claim", "claim.claimed", "used", 3, "max", 5);
    }

    @Test
    void j18Zones() {
        var op = op();
        var b = join("Bob");
        var dirt = set(3, 64, 3, DIRT);
        is(b, "g setsafezone", "general.no-permission");
        is(op, "g setsafezone", "admin.zone-added", "type", "safe");
        is(op, "g setsafezone", "admin.zone-already", "type", "safe");
        assertFalse(b.breakBlock(dirt));
        is(op, "g removesafezone", "admin.zone-removed", "type", "safe");
        is(op, "g removesafezone", "admin.zone-not-here", "type", "safe");
        is(op, "g setneutralzone", "admin.zone-added", "type", "neutral");
        assertFalse(b.breakBlock(dirt));
        is(op, "g removeneutralzone", "admin.zone-removed", "type", "neutral");
        is(op, "g removeneutralzone", "admin.zone-not-here", "type", "neutral");
        assertTrue(b.breakBlock(dirt));
        leader("Alice", "Farm");
        is(op, "g setneutralzone", "admin.zone-on-claim", "group", "Farm");
    }

    @Test
    void j19AdminUnclaimAndBypass() {
        var op = op();
        var a = leader("Alice", "Farm");
        var chest = set(2, 64, 2, CHEST);
        a.lookAt(chest);
        cmd(a, "g lock");
        is(a, "g admin bypass", "general.no-permission");
        assertFalse(op.use(chest));
        is(op, "g admin bypass", "admin.bypass-on");
        assertTrue(op.use(chest));
        assertTrue(op.breakBlock(set(3, 64, 3, DIRT)));
        server.quit(op);
        op = join("Op");
        assertFalse(op.use(chest));
        is(op, "g admin bypass", "admin.bypass-on");
        is(op, "g admin bypass", "admin.bypass-off");
        console("g admin unclaim");
        assertEquals(text("general.players-only"), consoleLast());
        is(op, "g admin unclaim", "admin.unclaimed", "group", "Farm");
        is(op, "g admin unclaim", "admin.not-claimed");
        assertTrue(join("Bob").breakBlock(chest));
    }
}
