package com.example.GroupsAndClaims;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import com.example.GroupsAndClaims.util.Text;

import standin.StandInPlayer;

class GroupCommandTest extends ServerTest {
    StandInPlayer in(String name, StandInPlayer leader) {
        return member(name, leader, "Farm");
    }

    int help(StandInPlayer p) {
        p.messages.clear();
        cmd(p, "g");
        return p.messages.size();
    }

    @Test
    void j3Create() {
        var b = join("Bob");
        var a = join("Alice");
        is(a, "g create Farm", "group.created-broadcast", "player", "Alice", "group", "Farm");
        assertTrue(a.messages.contains(text("group.created", "group", "Farm")));
        assertLast(b, "group.created-broadcast", "player", "Alice", "group", "Farm");
        is(a, "g create Other", "group.already-in-group");
        is(b, "g create fARM", "group.name-taken");
        is(b, "g create", "general.usage", "usage", "/g create <name>");
    }

    @Test
    void nameChecks() throws Exception {
        config("group.name.blacklist", "[Admin]");
        var a = join("Alice");
        Object[] mm = {"min", 3, "max", 20};
        is(a, "g create ab", "name.too-short", mm);
        is(a, "g create " + "a".repeat(21), "name.too-long", mm);
        is(a, "g create a-b", "name.invalid-characters", mm);
        is(a, "g create aDMIN", "name.blacklisted", mm);
        is(a, "g create abc", "group.created-broadcast", "player", "Alice", "group", "abc");
        is(a, "g rename admin", "name.blacklisted", mm);
        var n = "b".repeat(20);
        is(a, "g rename " + n, "group.renamed-broadcast", "player", "Alice", "old", "abc", "group", n);
    }

    @Test
    void j4Rename() {
        var a = leader("Alice", "Farm");
        var b = join("Bob");
        cmd(b, "g create Mine");
        is(a, "g rename mine", "group.name-taken");
        is(a, "g rename Ranch", "group.renamed-broadcast", "player", "Alice", "old", "Farm", "group", "Ranch");
        assertLast(b, "group.renamed-broadcast", "player", "Alice", "old", "Farm", "group", "Ranch");
        assertTrue(a.messages.contains(text("group.renamed", "group", "Ranch")));
        is(b, "g info Farm", "general.group-not-found");
        is(a, "g rename RANCH", "group.renamed-broadcast", "player", "Alice", "old", "Ranch", "group", "RANCH");
    }

    @Test
    void j5InviteAccept() {
        var a = leader("Alice", "Farm");
        var b = join("Bob");
        var c = join("Carol");
        is(a, "g invite Bob", "group.invite-sent", "player", "Bob");
        assertLast(b, "group.invited-you", "group", "Farm");
        is(b, "g accept farm", "group.joined", "group", "Farm");
        assertLast(a, "group.member-joined", "player", "Bob");
        is(a, "g invite Bob", "group.target-already-in-group");
        is(a, "g invite Zed", "general.player-not-online");
        cmd(a, "g invite Carol");
        is(a, "g uninvite carol", "group.invite-revoked", "player", "Carol");
        assertLast(c, "group.your-invite-revoked", "group", "Farm");
        is(c, "g accept Farm", "group.no-invite-from-group");
        var d = join("Dan");
        cmd(d, "g create Mine");
        cmd(d, "g invite Carol");
        is(a, "g uninvite Carol", "group.no-invite-for-player");
        is(c, "g accept Mine", "group.joined", "group", "Mine");
    }

    @Test
    void j6KickLeave() {
        var a = leader("Alice", "Farm");
        var b = in("Bob", a);
        var c = in("Carol", a);
        is(a, "g kick bob", "group.kicked", "player", "Bob");
        assertLast(b, "group.you-were-kicked", "group", "Farm");
        is(b, "g leave", "general.not-in-group");
        is(a, "g kick Alice", "group.player-not-in-group");
        is(c, "g leave", "group.left", "group", "Farm");
        assertLast(a, "group.member-left", "player", "Carol");
        is(a, "g leave", "group.leader-cannot-leave");
    }

    @Test
    void j7PromoteDemoteMoveLockRole() {
        var a = leader("Alice", "Farm");
        var b = in("Bob", a);
        var c = in("Carol", a);
        var chest = set(2, 64, 2, Material.CHEST);
        b.lookAt(chest);
        is(b, "g lock", "lock.locked");
        assertFalse(c.use(chest));
        is(a, "g promote carol", "group.promoted", "player", "Carol");
        assertLast(c, "group.you-were-promoted", "group", "Farm");
        assertTrue(c.use(chest));
        is(a, "g promote Carol", "group.already-moderator");
        cmd(a, "g promote Bob");
        assertFalse(c.use(chest));
        is(a, "g demote Bob", "group.demoted", "player", "Bob");
        assertLast(b, "group.you-were-demoted", "group", "Farm");
        assertTrue(c.use(chest));
        is(a, "g demote Bob", "group.not-a-moderator");
    }

    @Test
    void j8Transfer() {
        var a = leader("Alice", "Farm");
        var b = in("Bob", a);
        var chest = set(2, 64, 2, Material.CHEST);
        a.lookAt(chest);
        cmd(a, "g lock");
        is(a, "g transfer Alice", "group.player-not-in-group");
        cmd(a, "g transfer bob");
        assertTrue(a.messages.contains(text("group.transferred", "player", "Bob")));
        assertTrue(b.messages.contains(text("group.you-are-leader", "group", "Farm")));
        assertLast(b, "group.transferred-broadcast", "player", "Alice", "group", "Farm", "target", "Bob");
        is(a, "g delete", "general.leader-only");
        b.lookAt(chest);
        is(b, "g unlock", "lock.unlocked");
    }

    @Test
    void j9Delete() {
        server.op("Op");
        var op = join("Op");
        var a = leader("Alice", "Farm");
        var b = join("Bob");
        cmd(b, "g create Mine");
        is(b, "g admin delete Farm", "general.no-permission");
        cmd(a, "g delete");
        assertTrue(a.messages.contains(text("group.deleted")));
        assertLast(op, "group.deleted-broadcast", "player", "Alice", "group", "Farm");
        is(b, "g claim", "claim.claimed", "used", 1, "max", 10);
        console("g admin delete mine");
        assertEquals(text("admin.group-deleted", "group", "Mine"), consoleLast());
        assertLast(b, "admin.your-group-deleted", "group", "Mine");
        is(b, "g info", "general.not-in-group");
        is(op, "g admin delete Mine", "general.group-not-found");
    }

    @Test
    void j10Info() {
        var a = leader("Alice", "Farm");
        var b = in("Bob", a);
        a.messages.clear();
        cmd(a, "g info");
        assertEquals(List.of("Group: Farm", "Claims: 1/10", "Members: [L] Alice, [G] Bob", "Allies: none",
                "Allies may use: none", "Home: not set"), a.messages.subList(0, 6));
        var con = server.getConsoleSender().messages;
        con.clear();
        console("g info farm");
        assertEquals(a.messages, con);
        console("g info");
        assertEquals(text("general.usage", "usage", "/g info <group>"), consoleLast());
        is(b, "g info Nope", "general.group-not-found");
    }

    @Test
    void j11Colors() {
        var a = leader("Alice", "Farm");
        is(a, "g setcolor dark_red", "color.set", "color", "DARK_RED");
        assertEquals(NamedTextColor.DARK_RED, group("Farm").color());
        is(a, "g setcolor pink", "color.invalid", "colors", String.join(", ", Text.COLORS.keySet()));
        is(a, "g setgroupcolor Farm gold", "general.no-permission");
        console("g setgroupcolor farm GOLD");
        assertEquals(text("color.set-for-group", "group", "Farm", "color", "GOLD"), consoleLast());
        assertEquals(NamedTextColor.GOLD, group("Farm").color());
    }

    @Test
    void j12HelpAndDispatch() {
        server.op("Op");
        var op = join("Op");
        var a = leader("Alice", "Farm");
        var b = in("Bob", a);
        var c = in("Carol", a);
        cmd(a, "g promote Carol");
        assertEquals(16, help(b));
        assertEquals(22, help(c));
        assertEquals(34, help(a));
        assertEquals(23, help(op));
        assertEquals("/g admin - admin tools", op.lastMessage());
        is(b, "g nope", "general.unknown-command");
        console("g claim");
        assertEquals(text("general.players-only"), consoleLast());
        console("g setsafezone");
        assertEquals(text("general.players-only"), consoleLast());
    }

    @Test
    void j13TabCompletion() {
        var a = leader("Alice", "Farm");
        var b = join("Bob");
        assertEquals(List.of("setcolor", "sethome"), server.tabComplete(a, "g set"));
        server.op("Alice");
        assertEquals(List.of("setcolor", "setgroupcolor", "sethome", "setneutralzone", "setsafezone"),
                server.tabComplete(a, "g SET"));
        assertEquals(List.of("Bob"), server.tabComplete(a, "g invite "));
        cmd(a, "g invite Bob");
        assertEquals(List.of("Farm"), server.tabComplete(b, "g accept "));
        cmd(b, "g accept Farm");
        assertEquals(List.of("Bob"), server.tabComplete(a, "g promote b"));
        assertEquals(List.of(), server.tabComplete(a, "g demote "));
        assertEquals(List.of("off", "on"), server.tabComplete(a, "g allyperm doors "));
        assertEquals(List.of("RED"), server.tabComplete(a, "g setcolor re"));
        assertEquals(List.of("Farm"), server.tabComplete(a, "g admin delete f"));
        assertEquals(List.of(), server.tabComplete(b, "g admin "));
    }

    @Test
    void leaderOnlyVsStaff() {
        var a = leader("Alice", "Farm");
        var m = in("Mod", a);
        var g = in("Gus", a);
        cmd(a, "g promote Mod");
        join("Dave");
        for (var s : List.of("rename Xyz", "kick Gus", "promote Gus", "demote Mod", "transfer Gus", "delete",
                "setcolor red", "allyrequest X", "acceptally X", "denyally X", "unally X", "allyperm build on"))
            is(m, "g " + s, "general.leader-only");
        for (var s : List.of("invite Dave", "uninvite Dave", "claim", "unclaim", "sethome", "delhome"))
            is(g, "g " + s, "general.leader-or-moderator-only");
        is(m, "g invite Dave", "group.invite-sent", "player", "Dave");
        is(m, "g unclaim", "claim.unclaimed");
    }
}
