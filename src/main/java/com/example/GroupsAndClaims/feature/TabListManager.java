/*
 * Keeps each online player's tab-list name in a group-based format while the setting is on. start
 * schedules refreshAll every 40 ticks; refresh writes a name only when it differs from the last
 * one applied, and stop restores the default name of every player it changed.
 */
package com.example.GroupsAndClaims.feature;

import com.example.GroupsAndClaims.GroupsAndClaims;
import com.example.GroupsAndClaims.model.Group;
import com.example.GroupsAndClaims.model.Role;
import com.example.GroupsAndClaims.util.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** Replaces players' tab-list names with a group-based format when tab-list styling is enabled. */
public final class TabListManager {
    private final GroupsAndClaims plugin;
    /**
     * Last name written for each player; used both to skip unchanged writes and to know whose name
     * to reset.
     */
    private final Map<UUID, Component> applied = new HashMap<>();
    private BukkitTask task;

    public TabListManager(GroupsAndClaims plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Stopping first prevents a second timer and resets names if styling has since been turned
        // off.
        stop();
        if (!plugin.settings().tabListEnabled) {
            return;
        }
        // The timer first runs after 20 ticks and then every 40; the direct refreshAll call covers
        // that delay.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshAll, 20L, 40L);
        refreshAll();
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (applied.containsKey(p.getUniqueId())) {
                // Null restores the default list name.
                p.playerListName(null);
            }
        }
        applied.clear();
    }

    public void refreshAll() {
        if (!plugin.settings().tabListEnabled) {
            return;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            refresh(p);
        }
    }

    public void refresh(Player player) {
        if (!plugin.settings().tabListEnabled) {
            return;
        }
        Component name = format(player);
        if (name.equals(applied.get(player.getUniqueId()))) {
            return;
        }
        applied.put(player.getUniqueId(), name);
        player.playerListName(name);
    }

    public void forget(Player player) {
        // Clears only the cache; the player's current list name stays as it is.
        applied.remove(player.getUniqueId());
    }

    private Component format(Player player) {
        Group group = plugin.groups().of(player.getUniqueId());
        if (group == null) {
            return plugin.messages().get("tablist.no-group", "player", player.getName());
        }
        Role role = group.roleOf(player.getUniqueId());
        // Falls back to MEMBER when the group has no role recorded for the player.
        if (role == null) {
            role = Role.MEMBER;
        }
        return plugin.messages().get("tablist.format", "player", player.getName(),
                "group", group.name(), "color", Text.amp(group.color()), "role", role.letter());
    }
}
