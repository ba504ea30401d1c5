/*
 * Base for the plug-in's tests: before each test it starts a StandInServer in a JUnit temporary
 * folder, loads GroupsAndClaims from target/classes, enables it and keeps the main world, and
 * after each test it stops that server. The helpers act only through this shared state. Players
 * are made by joining and drive the plug-in by dispatched commands. They are checked by comparing
 * their last message with the text the plug-in's own messages produce. restart and config work on
 * the same folder, so what the plug-in wrote there is read again by the next server or reload.
 */
package com.example.GroupsAndClaims;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;
import standin.StandInWorld;
import standin.maps.StandInMaps;

/** Runs the plug-in from target/classes in a fresh stand-in server for each test. */
abstract class ServerTest {
    /**
     * JUnit gives each test its own empty folder, and restart reuses it within a test, so saved
     * files survive a restart but never reach another test.
     */
    @TempDir
    Path dir;
    /**
     * Replaced on every start, so a reference kept from before restart points at the stopped
     * server; the same holds for plugin and world.
     */
    StandInServer server;
    GroupsAndClaims plugin;
    StandInWorld world;

    @BeforeEach
    void start() throws Exception {
        // Always starts without the web maps; a test that needs them calls stop and then
        // start(true).
        start(false);
    }

    /** Starts a server in the test folder (again after {@link #stop}), optionally with the web maps. */
    void start(boolean maps) throws Exception {
        server = new StandInServer(dir.toFile());
        // Installed before the plug-in is loaded and enabled, so it is already there when enable
        // runs.
        if (maps) StandInMaps.install(server);
        // The cast fails with ClassCastException if the plug-in loaded from that folder is not a
        // GroupsAndClaims.
        plugin = (GroupsAndClaims) server.loadPlugin(new File("target/classes"));
        server.enable(plugin);
        world = server.world("world");
    }

    @AfterEach
    void stop() {
        // Also runs after a restart, so it stops whichever server the test started last.
        server.stop();
    }

    /** Stops the server (groups.yml is saved) and starts a new one on the same folder. */
    void restart() throws Exception {
        stop();
        start(false);
    }

    /** Adds a setting to config.yml (a dotted path overrides the nested key) and reloads. */
    void config(String path, Object value) throws IOException {
        // APPEND without CREATE throws NoSuchFileException unless config.yml already exists, so
        // the plug-in must have written it first. The value goes in through toString with no
        // quoting: config("a.b", 3) appends "\na.b: 3\n", and the leading newline keeps the key
        // off the end of a last line that lacks one.
        Files.writeString(dir.resolve("plugins/GroupsAndClaims/config.yml"), "\n" + path + ": " + value + "\n",
                StandardOpenOption.APPEND);
        // Without the reload the plug-in keeps the settings it read when it was enabled.
        plugin.reload();
    }

    StandInPlayer join(String name) {
        return server.join(name);
    }

    /** A player who founded a group and claimed the chunk at block 0,0. */
    StandInPlayer leader(String name, String group) {
        StandInPlayer p = join(name);
        cmd(p, "g create " + group);
        cmd(p, "g claim");
        return p;
    }

    /** A player who joined and accepted an invite to the leader's group. */
    StandInPlayer member(String name, StandInPlayer leader, String group) {
        StandInPlayer p = join(name);
        // The invite has to come before accept, since accept answers it.
        cmd(leader, "g invite " + name);
        cmd(p, "g accept " + group);
        return p;
    }

    void cmd(StandInPlayer p, String line) {
        server.dispatch(p, line);
    }

    /** The player looks at the block and types the command. */
    void run(StandInPlayer p, Block b, String line) {
        // Aiming first lets a command that uses the targeted block see b.
        p.lookAt(b);
        cmd(p, line);
    }

    /** The player types the command and gets the message. */
    void is(StandInPlayer p, String line, String key, Object... placeholders) {
        cmd(p, line);
        assertLast(p, key, placeholders);
    }

    void console(String line) {
        server.dispatch(server.getConsoleSender(), line);
    }

    String consoleLast() {
        var m = server.getConsoleSender().messages;
        // Throws IndexOutOfBoundsException when the console has had no message yet.
        return m.get(m.size() - 1);
    }

    /** The plain text of a message as messages.yml words it. */
    String text(String key, Object... placeholders) {
        // Built from the plug-in's loaded messages, so rewording messages.yml does not break
        // tests; the plain serializer drops colours and styles.
        return PlainTextComponentSerializer.plainText().serialize(plugin.messages().get(key, placeholders));
    }

    void assertLast(StandInPlayer p, String key, Object... placeholders) {
        // Only the newest message counts; any sent before it are not checked.
        assertEquals(text(key, placeholders), p.lastMessage());
    }

    /** Teleports a player to block x, 64, z of the main world. */
    void tp(StandInPlayer p, double x, double z) {
        // The height is fixed at 64 and the cause is always COMMAND.
        p.teleport(new Location(world, x, 64, z), PlayerTeleportEvent.TeleportCause.COMMAND);
    }

    Block block(int x, int y, int z) {
        return world.getBlockAt(x, y, z);
    }

    Block set(int x, int y, int z, Material type) {
        return world.setBlock(x, y, z, type);
    }

    com.example.GroupsAndClaims.model.Group group(String name) {
        return plugin.groups().byName(name);
    }
}
