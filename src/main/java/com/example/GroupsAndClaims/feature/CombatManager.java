/*
 * Tracks PvP combat tags. A hit between two players can start or refresh a timer on both of them,
 * shown to each as a boss bar, and the victim's last attacker is recorded. A repeating task
 * started by start() counts the bars down once per second and drops entries that have expired or
 * whose player is offline; stop() cancels the task and hides the bars. Other features ask
 * inCombat, and a tagged player who quits is killed, with a broadcast naming the last attacker if
 * that attacker is online.
 */
package com.example.GroupsAndClaims.feature;

import com.example.GroupsAndClaims.GroupManager;
import com.example.GroupsAndClaims.GroupsAndClaims;
import com.example.GroupsAndClaims.model.ChunkPos;
import com.example.GroupsAndClaims.model.Group;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

public final class CombatManager implements Listener {
    private final GroupsAndClaims plugin;
    /** Player -> millis timestamp when the combat timer expires. */
    private final Map<UUID, Long> timerEnds = new HashMap<>();
    /**
     * One boss bar per tagged player, created on the first tag and reused on later tags; it is
     * removed when the timer lapses, on death or on quit.
     */
    private final Map<UUID, BossBar> bars = new HashMap<>();
    /**
     * Maps a victim's UUID to the UUID of the player who last dealt it positive damage; it is read
     * only to name the killer when the victim logs out in combat.
     */
    private final Map<UUID, UUID> lastDamager = new HashMap<>();
    /**
     * Repeating timer created by start(); null until then.
     */
    private BukkitTask ticker;

    public CombatManager(GroupsAndClaims plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Runs tick every 20 ticks, about once a second, after a 20-tick delay; this sets how
        // often bars count down and how late an expired tag can be noticed.
        ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public void stop() {
        if (ticker != null) {
            ticker.cancel();
        }
        for (var e : bars.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null) {
                p.hideBossBar(e.getValue());
            }
        }
        bars.clear();
        timerEnds.clear();
    }

    private boolean enabled() {
        // A pvp timer of zero or less turns off tagging, and with it the logout penalty.
        return plugin.settings().pvpTimerMillis > 0;
    }

    public boolean inCombat(Player player) {
        Long end = timerEnds.get(player.getUniqueId());
        // A player who was never tagged counts as out of combat, and so does one whose end time
        // has passed but who tick has not yet swept.
        return end != null && System.currentTimeMillis() < end;
    }

    private void tag(Player player) {
        // Offline players are not tagged, so no bar is made for someone who cannot be shown it.
        if (!enabled() || !player.isOnline()) {
            return;
        }
        long duration = plugin.settings().pvpTimerMillis;
        // Each hit resets the end time to now plus the full duration rather than adding to what
        // remains.
        timerEnds.put(player.getUniqueId(), System.currentTimeMillis() + duration);
        BossBar bar = bars.get(player.getUniqueId());
        if (bar == null) {
            bar = BossBar.bossBar(title(duration), 1f, BossBar.Color.RED, BossBar.Overlay.PROGRESS);
            bars.put(player.getUniqueId(), bar);
            player.showBossBar(bar);
        } else {
            bar.name(title(duration));
            bar.progress(1f);
        }
    }

    private Component title(long remainingMillis) {
        // Rounds up so the title never reads zero while time remains: 14,001 ms left shows 15
        // seconds.
        int seconds = (int) Math.ceil(remainingMillis / 1000.0);
        return plugin.messages().get("combat.bossbar", "seconds", seconds);
    }

    private void tick() {
        long now = System.currentTimeMillis();
        // Clamped to at least 1 so the progress division below cannot divide by zero if the
        // setting was changed to 0 while tags exist.
        long duration = Math.max(1L, plugin.settings().pvpTimerMillis);
        // Working inside removeIf lets one pass both update live entries and discard finished
        // ones.
        timerEnds.entrySet().removeIf(e -> {
            Player p = Bukkit.getPlayer(e.getKey());
            BossBar bar = bars.get(e.getKey());
            long remaining = e.getValue() - now;
            // Offline players are dropped as well; their bar entry is removed even though there is
            // no one to hide it from.
            if (remaining <= 0 || p == null) {
                if (bar != null) {
                    if (p != null) {
                        p.hideBossBar(bar);
                    }
                    bars.remove(e.getKey());
                }
                if (p != null) {
                    p.sendActionBar(plugin.messages().get("combat.expired"));
                }
                lastDamager.remove(e.getKey());
                return true;
            }
            if (bar != null) {
                bar.name(title(remaining));
                // Fraction of the full duration left, clamped to the 0..1 range a boss bar
                // accepts; with a 15,000 ms timer and 7,500 ms left, the bar is half full and
                // titled 8 seconds.
                bar.progress(Math.max(0f, Math.min(1f, remaining / (float) duration)));
            }
            return false;
        });
    }

    private void clear(Player player) {
        UUID id = player.getUniqueId();
        timerEnds.remove(id);
        lastDamager.remove(id);
        BossBar bar = bars.remove(id);
        if (bar != null) {
            player.hideBossBar(bar);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = attackerOf(event.getDamager());
        if (attacker == null || attacker.equals(victim)) {
            return;
        }
        GroupManager gm = plugin.groups();
        // A safe zone blocks hits only against victims who are not already tagged, so a fight that
        // moves into a safe zone goes on until the timer runs out.
        if (gm.isSafeZone(ChunkPos.of(victim.getLocation())) && !inCombat(victim)) {
            event.setCancelled(true);
            plugin.messages().send(attacker, "combat.no-pvp-safe-zone");
            return;
        }
        Group a = gm.of(attacker.getUniqueId());
        Group v = gm.of(victim.getUniqueId());
        // Compares group identity: members of the same group object or of allied groups cannot
        // hurt each other, while a player without a group gets no protection here.
        if (a != null && v != null && (a == v || a.isAlliedWith(v))) {
            event.setCancelled(true);
            plugin.messages().send(attacker, "combat.no-pvp-friendly");
            return;
        }
        // Hits that deal zero damage go through but start no combat.
        if (event.getDamage() > 0) {
            tag(attacker);
            tag(victim);
            lastDamager.put(victim.getUniqueId(), attacker.getUniqueId());
        }
    }

    private static Player attackerOf(Entity damager) {
        if (damager instanceof Player p) {
            return p;
        }
        // A projectile counts as a hit by the player who shot it; damage from mobs or from
        // non-player shooters returns null and is ignored.
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) {
            return p;
        }
        return null;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Logging out while tagged is punished by setting health to zero; clear() then drops all
        // tracking for the player, whether tagged or not.
        if (enabled() && inCombat(player)) {
            UUID damagerId = lastDamager.get(player.getUniqueId());
            Player damager = damagerId == null ? null : Bukkit.getPlayer(damagerId);
            player.setHealth(0);
            if (damager != null) {
                plugin.messages().broadcast("combat.logged-out-killed-by",
                        "player", player.getName(), "killer", damager.getName());
            } else {
                plugin.messages().broadcast("combat.logged-out", "player", player.getName());
            }
        }
        clear(player);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // Death ends combat, so the tag, the bar and the last attacker are discarded.
        clear(event.getPlayer());
    }
}
