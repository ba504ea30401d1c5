package com.example.GroupsAndClaims;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import standin.StandInMap;
import standin.StandInPlayer;

class DisplayTest extends ServerTest {
    void walk(StandInPlayer p, double x, float yaw) {
        p.move(new Location(world, x, 64, 5, yaw, 0));
        server.tick(1);
    }

    String zone(StandInPlayer p) {
        return p.actionBars.get(p.actionBars.size() - 1);
    }

    @Test
    void j39ClaimMap() throws Exception {
        var a = leader("Alice", "Farm");
        tp(a, 20, 0);
        cmd(a, "g claim");
        walk(a, 5, 0);
        var s = a.sidebar();
        assertEquals(text("map.title"), s.get(0));
        assertEquals("§3§r§8▒§8▒§8▒§8▒§8▓§8▒§8▒§8▒§8▒", s.get(4));
        assertEquals("§4§r§8▒§8▒§8▒§a▒§a█§8▒§8▒§8▒§8▒", s.get(5));
        walk(a, 5, 180);
        assertEquals("§4§r§8▒§8▒§8▒§8▒§a█§a▒§8▒§8▒§8▒", a.sidebar().get(5));
        walk(a, 5, -90);
        assertEquals("§3§r§8▒§8▒§8▒§8▒§a▓§8▒§8▒§8▒§8▒", a.sidebar().get(4));
        a.move(new Location(world, 40, 64, 5, -90, 0));
        assertEquals("§5§r§8▒§8▒§8▒§8▒§8▒§8▒§8▒§8▒§8▒", a.sidebar().get(6));
        server.tick(1);
        assertEquals("§5§r§8▒§8▒§8▒§8▒§a▒§8▒§8▒§8▒§8▒", a.sidebar().get(6));
        assertEquals(text("zone.wilderness", "color", ""), zone(a));
        var b = join("Bob");
        cmd(b, "g create Camp");
        tp(b, 60, 0);
        cmd(b, "g claim");
        assertEquals("§3§r§8▒§8▒§8▒§8▒§e▓§8▒§8▒§8▒§8▒", a.sidebar().get(4));
        server.op("Alice");
        tp(a, 100, 0);
        cmd(a, "g setsafezone");
        tp(a, 120, 0);
        cmd(a, "g setneutralzone");
        walk(a, 100, 0);
        assertEquals(text("zone.safe", "color", ""), zone(a));
        walk(a, 120, 0);
        assertEquals(text("zone.neutral", "color", ""), zone(a));
        walk(a, 60, 0);
        assertEquals(text("zone.claimed", "color", "", "group", "Camp"), zone(a));
        cmd(a, "g map");
        assertLast(a, "map.disabled");
        walk(a, 5, 0);
        assertEquals(List.of(), a.sidebar());
        cmd(a, "g map");
        assertLast(a, "map.enabled");
        assertEquals(10, a.sidebar().size());
    }

    @Test
    void j40Border() throws Exception {
        config("border.duration-seconds", 2);
        var a = leader("Alice", "Farm");
        tp(a, 20, 0);
        cmd(a, "g claim");
        cmd(a, "g border");
        assertLast(a, "border.shown");
        server.tick(100);
        assertEquals(108, a.particles.size());
        assertTrue(a.particles.contains("DUST 32.0 65.0 8.0 #55ff55"));
        assertFalse(a.particles.contains("DUST 16.0 65.0 8.0 #55ff55"));
        cmd(a, "g border");
        server.tick(1);
        cmd(a, "g border");
        assertLast(a, "border.hidden");
        server.tick(100);
        assertEquals(162, a.particles.size());
    }

    @Test
    void j41TabList() throws Exception {
        var a = leader("Alice", "Farm");
        server.tick(20);
        assertEquals("[Farm] L Alice", a.listName());
        config("tablist.enabled", false);
        assertEquals("Alice", a.listName());
    }

    List<String> maps() {
        return server.getPlugins().stream().filter(StandInMap.class::isInstance)
                .flatMap(p -> ((StandInMap) p).describe().stream())
                .map(l -> l.replaceAll(" (minecraft:overworld|world) ", " ")).sorted().toList();
    }

    /** Each area on the three maps; squaremap shows the tooltip without the label before it. */
    List<String> on(String... maps) {
        return Arrays.stream(maps).flatMap(m -> Arrays.stream(new String[] {"BlueMap " + m, "dynmap " + m,
                "squaremap " + m.replaceFirst("(#\\w+) [^<]*", "$1 ")})).sorted().toList();
    }

    @Test
    void j46to48WebMaps() throws Exception {
        stop();
        start(true);
        var a = leader("Alice", "Farm");
        server.tick(100);
        assertEquals(List.of(), maps());
        server.tick(1);
        var farm = "group_farm_minecraft_overworld_0 [0.0,0.0 -> ";
        var tip = " Farm <b>Farm</b><br>Leader: Alice<br>Players: ";
        assertEquals(on(farm + "16.0,16.0] #ffffff" + tip + 1), maps());
        cmd(a, "g setcolor red");
        member("Bob", a, "Farm");
        tp(a, 20, 0);
        cmd(a, "g claim");
        server.op("Alice");
        tp(a, 100, 0);
        cmd(a, "g setsafezone");
        server.tick(100);
        assertEquals(on(farm + "32.0,16.0] #ff5555" + tip + 2,
                "zone_safe_minecraft_overworld_0 [96.0,0.0 -> 112.0,16.0] #5555ff Safe Zone <b>Safe Zone</b>"), maps());
        cmd(a, "g removesafezone");
        tp(a, 20, 0);
        cmd(a, "g unclaim");
        server.tick(100);
        assertEquals(on(farm + "16.0,16.0] #ff5555" + tip + 2), maps());
        server.disable(plugin);
        assertEquals(List.of(), maps());
    }

    @Test
    void j48FailingMapIsSkipped() throws Exception {
        stop();
        start(true);
        server.enable(server.addPlugin(new JavaPlugin() {}, "dynmap"));
        plugin.reload();
        leader("Alice", "Farm");
        server.tick(100);
        assertEquals(2, maps().size());
    }
}
