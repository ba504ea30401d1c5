package com.example.GroupsAndClaims;

import static net.kyori.adventure.text.format.NamedTextColor.*;
import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.GroupsAndClaims.model.HomePos;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.util.List;
import java.util.stream.Stream;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.junit.jupiter.api.Test;
import standin.StandInEntity;
import standin.StandInPlayer;

class CombatChatHomeTest extends ServerTest {
    StandInPlayer a, m, c, o;

    // Alice leads Farm with member Bob, Carl leads the allied Camp, Olga has no group.
    void groups() {
        a = leader("Alice", "Farm");
        m = member("Bob", a, "Farm");
        c = join("Carl");
        o = join("Olga");
        cmd(c, "g create Camp");
        cmd(c, "g allyrequest Farm");
        cmd(a, "g acceptally Camp");
    }

    @Test
    void j35CombatTag() throws Exception {
        config("pvp.timer-duration-seconds", 1);
        a = leader("Alice", "Farm");
        o = join("Olga");
        cmd(a, "g sethome");
        assertTrue(o.attack(a));
        assertTrue(a.attack(o));
        assertEquals(List.of("In combat: 1s 1.0"), a.bossBars());
        assertEquals(a.bossBars(), o.bossBars());
        cmd(a, "g home");
        assertLast(a, "home.in-combat");
        cmd(a, "g claim");
        assertLast(a, "claim.in-combat");
        server.quit(o);
        assertTrue(o.dead);
        assertLast(a, "combat.logged-out-killed-by", "player", "Olga", "killer", "Alice");
        Thread.sleep(500);
        server.tick(20);
        var s = a.bossBars().get(0);
        var p = Float.parseFloat(s.substring(s.lastIndexOf(' ')));
        assertTrue(s.startsWith("In combat: 1s ") && p > 0 && p < 1, s);
        Thread.sleep(600);
        server.tick(20);
        assertEquals(List.of(), a.bossBars());
        assertEquals(text("combat.expired"), a.actionBars.get(a.actionBars.size() - 1));
        cmd(a, "g home");
        assertLast(a, "home.warmup", "seconds", 5);
    }

    @Test
    void j35PvpRefusedForFriendsInSafeZoneAndWhenOff() throws Exception {
        groups();
        assertFalse(m.attack(a));
        assertLast(m, "combat.no-pvp-friendly");
        assertFalse(c.attack(a));
        var arrow = world.spawn(StandInEntity.Kind.ARROW, a.getLocation());
        StandInEntity.of(arrow).shooter = m;
        assertFalse(server.fire(new EntityDamageByEntityEvent(arrow, a, PROJECTILE, 1)));
        assertEquals(List.of(), a.bossBars());
        server.op("Olga");
        tp(o, 40, 0);
        cmd(o, "g setsafezone");
        assertFalse(a.attack(o));
        assertLast(a, "combat.no-pvp-safe-zone");
        tp(o, 60, 0);
        assertTrue(a.attack(o));
        tp(o, 40, 0);
        assertTrue(a.attack(o));
        config("pvp.timer-duration-seconds", 0);
        server.quit(a);
        assertFalse(a.dead);
        assertTrue(c.attack(join("Quinn")));
        assertEquals(List.of(), c.bossBars());
    }

    @Test
    void j36GroupAndAllyChat() {
        groups();
        cmd(m, "g chat hello there");
        var line = "[Farm] Bob: hello there";
        assertEquals(line, a.lastMessage());
        assertEquals(line, consoleLast());
        assertFalse(c.messages.contains(line) || o.messages.contains(line));
        cmd(m, "g allychat hi");
        assertEquals("[Ally] [Farm] Bob: hi", c.lastMessage());
        assertFalse(o.messages.contains("[Ally] [Farm] Bob: hi"));
        cmd(a, "g allychat");
        cmd(a, "g chat");
        assertLast(a, "chat.now-group");
        int seen = o.messages.size();
        server.chat(a, "secret");
        assertEquals("[Farm] Alice: secret", m.lastMessage());
        assertEquals(seen, o.messages.size());
        cmd(a, "g chat");
        assertLast(a, "chat.now-public");
        cmd(m, "g chat");
        cmd(m, "g leave");
        server.chat(m, "yo");
        assertEquals("Bob: yo", o.lastMessage());
        cmd(o, "g chat x");
        assertLast(o, "general.not-in-group");
    }

    @Test
    void j37PublicChatPerViewer() throws Exception {
        groups();
        server.chat(m, "hi");
        assertEquals("[Farm] [G] Bob: hi", o.lastMessage());
        var e = new AsyncChatEvent(a, Component.text("hi"), null);
        assertTrue(server.fire(e));
        assertEquals(List.of(GREEN, LIGHT_PURPLE, WHITE, WHITE), Stream.<Audience>of(m, c, o, server.getConsoleSender())
                .map(v -> e.renderer().render(a, Component.text("Alice"), Component.text("hi"), v).children().get(0).color()).toList());
        config("chat.format-enabled", false);
        server.chat(a, "x");
        assertEquals("Alice: x", o.lastMessage());
    }

    @Test
    void j38Home() {
        a = leader("Alice", "Farm");
        tp(a, 40, 0);
        cmd(a, "g sethome");
        assertLast(a, "home.must-be-in-claim");
        tp(a, 5, 5);
        cmd(a, "g sethome");
        assertLast(a, "home.set");
        tp(a, 100, 100);
        cmd(a, "g home");
        assertLast(a, "home.warmup", "seconds", 5);
        server.tick(100);
        assertLast(a, "home.teleported");
        assertEquals("5.0 5.0", a.getLocation().getX() + " " + a.getLocation().getZ());
        cmd(a, "g home");
        assertLast(a, "home.cooldown", "seconds", 60);
        server.op("Alice");
        cmd(a, "g home");
        a.move(new Location(world, 4.9, 64, 5, 90, 0));
        assertLast(a, "home.warmup", "seconds", 5);
        a.move(new Location(world, 8, 64, 5));
        assertLast(a, "home.cancelled-moved");
        cmd(a, "g home");
        server.fire(new EntityDamageEvent(a, FALL, 1));
        assertLast(a, "home.cancelled-damaged");
        server.tick(100);
        assertEquals(8, a.getLocation().getX());
        plugin.groups().setHome(group("Farm"), new HomePos("test:gone", 0, 64, 0, 0, 0));
        cmd(a, "g home");
        server.tick(100);
        assertLast(a, "home.world-missing");
        cmd(a, "g delhome");
        assertLast(a, "home.deleted");
        cmd(a, "g home");
        assertLast(a, "home.not-set");
    }
}
