// Stand-in for the Paper server: an online player. What it receives is kept as plain text
// (messages, action bar, boss bars, sidebar, player-list name, particles) for tests and the console.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scoreboard.Scoreboard;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private Location location;
    private Block target;
    private Scoreboard scoreboard;
    private Component listName;
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    /** Chat and system messages received, as plain text. */
    public final List<String> messages = new ArrayList<>();
    public final List<String> actionBars = new ArrayList<>();
    /** Particles spawned for this player only, e.g. "DUST 16.0 65.0 0.0 #55ff55" (dust with its colour). */
    public final List<String> particles = new ArrayList<>();
    public boolean dead;

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    private void receive(List<String> into, String prefix, Component c) {
        into.add(plain(c));
        echo(prefix + plain(c));
    }

    private void echo(String text) {
        if (server.echo) System.out.println("[" + name + "] " + text);
    }

    @Override public void sendMessage(Component message) { receive(messages, "", message); }
    @Override public void sendActionBar(Component message) { receive(actionBars, "(action bar) ", message); }
    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
        echo("(boss bar) " + plain(bar.name()));
    }

    @Override public void hideBossBar(BossBar bar) { bossBars.remove(bar); }

    /** The boss bars shown now, as "name progress". */
    public List<String> bossBars() {
        return bossBars.stream().map(b -> plain(b.name()) + " " + b.progress()).toList();
    }

    /** The last message received, or null. */
    public String lastMessage() { return messages.isEmpty() ? null : messages.get(messages.size() - 1); }

    /** The sidebar of the scoreboard set on this player: title, then lines by score, highest first. */
    public List<String> sidebar() {
        return scoreboard instanceof StandInScoreboard s ? s.sidebar() : List.of();
    }

    /** The name shown in the player list, as plain text. */
    public String listName() { return listName == null ? name : plain(listName); }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
        echo("(sidebar) " + String.join(" / ", sidebar()));
    }

    @Override
    public void playerListName(Component name) {
        listName = name;
        echo("(list name) " + listName());
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location l, int count, double ox, double oy, double oz,
                                  double extra, T data) {
        // Count, offsets and extra are ignored and nothing is sent; only the particle type, the
        // position and a dust colour are recorded.
        particles.add(particle + " " + l.getX() + " " + l.getY() + " " + l.getZ()
                + (data instanceof Particle.DustOptions d ? String.format(" #%06x", d.getColor().asRGB()) : ""));
        echo("(particle) " + particles.get(particles.size() - 1));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * Always empty here, even for a player carrying passengers, where Bukkit lists them.
     */
    @Override public List<Entity> getPassengers() { return List.of(); }
    @Override public boolean isOnline() { return server.getPlayer(id) == this; }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }

    /** Makes the player look at a block. */
    public void lookAt(Block block) { target = block; }

    /** The looked-at block when its centre is within range of the player. */
    @Override
    public Block getTargetBlockExact(int range) {
        // No ray is traced: Bukkit follows the player's line of sight and returns the first solid
        // block it hits, while here only the block given to lookAt counts, whatever lies between.
        if (target == null || target.getWorld() != getWorld()) return null;
        Location centre = target.getLocation().add(0.5, 0.5, 0.5);
        return centre.distanceSquared(location) <= (double) range * range ? target : null;
    }

    /** A walking step: fires PlayerMoveEvent and moves unless it was cancelled. */
    public boolean move(Location to) {
        if (!server.fire(new PlayerMoveEvent(this, getLocation(), to))) return false;
        location = to;
        return true;
    }

    /** Fires PlayerTeleportEvent and moves unless it was cancelled. */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (!server.fire(new PlayerTeleportEvent(this, getLocation(), to, cause))) return false;
        location = to;
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause) {
        // The future is already complete when returned; Paper may complete it later, once the
        // destination is loaded.
        return CompletableFuture.completedFuture(teleport(to, cause));
    }

    /** Breaks a block (BlockBreakEvent); it turns to air unless the event was cancelled. */
    public boolean breakBlock(Block block) {
        if (!server.fire(new BlockBreakEvent(block, this))) return false;
        block.setType(Material.AIR);
        return true;
    }

    /** Places a block (BlockPlaceEvent); it is taken back when the event was cancelled. */
    public boolean place(Block block, Material type) {
        Material before = block.getType();
        block.setType(type);
        if (server.fire(new BlockPlaceEvent(block, this))) return true;
        block.setType(before);
        return false;
    }

    /** Right-clicks a block (PlayerInteractEvent); false when refused. */
    public boolean use(Block block) {
        return server.fire(new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, block));
    }

    /** Hits an entity for one point of damage (EntityDamageByEntityEvent); false when refused. */
    public boolean attack(Entity target) {
        return server.fire(new EntityDamageByEntityEvent(this, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1));
    }

    /** Health 0 kills the player (PlayerDeathEvent). */
    @Override
    public void setHealth(double health) {
        // Only whether health reaches 0 matters and nothing is stored, so a negative value kills
        // here where Bukkit throws IllegalArgumentException; the death event fires only while dead
        // is false.
        if (health <= 0 && !dead) {
            dead = true;
            server.callEvent(new PlayerDeathEvent(this));
        }
    }

    @Override public String toString() { return "Player[" + name + "]"; }
}
