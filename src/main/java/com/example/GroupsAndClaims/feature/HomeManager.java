/*
 * Teleports a player to their group's home after an optional warm-up, then starts a per-player
 * cooldown. teleportHome schedules a delayed task that calls finish; moving off the starting spot,
 * taking damage or quitting cancels that task. finish checks group, home and combat state again at
 * teleport time, and the cooldown is set only when the asynchronous teleport reports success.
 * warmups and warmupStart are filled and emptied together, so a pending warm-up has an entry in
 * both.
 */
package com.example.GroupsAndClaims.feature;

import com.example.GroupsAndClaims.GroupsAndClaims;
import com.example.GroupsAndClaims.model.Group;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

public final class HomeManager implements Listener {
    private final GroupsAndClaims plugin;
    /**
     * Pending warm-up task per player; an entry means a teleport is in progress, which blocks a
     * second request.
     */
    private final Map<UUID, BukkitTask> warmups = new HashMap<>();
    /**
     * Location where the warm-up began, compared against on every block change.
     */
    private final Map<UUID, Location> warmupStart = new HashMap<>();
    /**
     * Time in milliseconds at which the player may teleport home again; entries are overwritten
     * but never removed.
     */
    private final Map<UUID, Long> cooldownEnds = new HashMap<>();

    public HomeManager(GroupsAndClaims plugin) {
        this.plugin = plugin;
    }

    /** Starts the warm-up (or teleports instantly when warm-up is disabled). */
    public void teleportHome(Player player, Group group) {
        UUID id = player.getUniqueId();
        if (warmups.containsKey(id)) {
            plugin.messages().send(player, "home.already-teleporting");
            return;
        }
        // A missing entry defaults to 0, giving a large negative value and so no cooldown.
        long cooldownLeft = cooldownEnds.getOrDefault(id, 0L) - System.currentTimeMillis();
        if (cooldownLeft > 0 && !player.hasPermission("GroupsAndClaims.admin")) {
            // Rounded up, so 200 ms left reads as 1 second.
            plugin.messages().send(player, "home.cooldown", "seconds", (int) Math.ceil(cooldownLeft / 1000.0));
            return;
        }
        int warmup = plugin.settings().homeWarmupSeconds;
        if (warmup <= 0) {
            finish(player, group);
            return;
        }
        plugin.messages().send(player, "home.warmup", "seconds", warmup);
        warmupStart.put(id, player.getLocation());
        // Warm-up seconds become ticks at 20 per second, so 5 seconds is a 100-tick delay; the
        // task clears its own map entries before finishing.
        warmups.put(id, Bukkit.getScheduler().runTaskLater(plugin, () -> {
            warmups.remove(id);
            warmupStart.remove(id);
            if (player.isOnline()) {
                finish(player, group);
            }
        }, warmup * 20L));
    }

    private void finish(Player player, Group group) {
        // The group passed in is compared by identity with the player's current group, so leaving
        // or changing group during the warm-up, or a cleared home, stops the teleport.
        if (plugin.groups().of(player.getUniqueId()) != group || group.home() == null) {
            plugin.messages().send(player, "home.not-set");
            return;
        }
        // Combat is checked at teleport time, so a tag gained during the warm-up also blocks it.
        if (plugin.combat().inCombat(player)) {
            plugin.messages().send(player, "home.in-combat");
            return;
        }
        Location target = group.home().toLocation();
        // Null means the stored home could not become a location, which is reported as a missing
        // world.
        if (target == null) {
            plugin.messages().send(player, "home.world-missing");
            return;
        }
        player.teleportAsync(target, PlayerTeleportEvent.TeleportCause.PLUGIN).thenAccept(ok -> {
            if (ok) {
                // The cooldown is set only when the teleport succeeded, so a failed teleport can
                // be retried at once.
                cooldownEnds.put(player.getUniqueId(),
                        System.currentTimeMillis() + plugin.settings().homeCooldownSeconds * 1000L);
                plugin.messages().send(player, "home.teleported");
            }
        });
    }

    public void cancel(Player player, String reasonKey) {
        BukkitTask task = warmups.remove(player.getUniqueId());
        warmupStart.remove(player.getUniqueId());
        // The message goes out only when a warm-up was pending, so callers may call this at any
        // time.
        if (task != null) {
            task.cancel();
            plugin.messages().send(player, reasonKey);
        }
    }

    public void cancelAll() {
        warmups.values().forEach(BukkitTask::cancel);
        warmups.clear();
        warmupStart.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location start = warmupStart.get(event.getPlayer().getUniqueId());
        // Moves within the same block, such as turning the head, are ignored.
        if (start == null || !event.hasChangedBlock()) {
            return;
        }
        // The world check comes first because Bukkit throws when measuring distance between
        // worlds; a squared distance above 1.0 means the player is more than one block from the
        // start.
        if (!start.getWorld().equals(event.getTo().getWorld())
                || start.distanceSquared(event.getTo()) > 1.0) {
            cancel(event.getPlayer(), "home.cancelled-moved");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Any damage from any source cancels a pending warm-up.
        if (event.getEntity() instanceof Player p && warmups.containsKey(p.getUniqueId())) {
            cancel(p, "home.cancelled-damaged");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Cancelled without a message since the player is leaving.
        BukkitTask task = warmups.remove(event.getPlayer().getUniqueId());
        if (task != null) {
            task.cancel();
        }
        warmupStart.remove(event.getPlayer().getUniqueId());
    }
}
