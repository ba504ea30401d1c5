/*
 * Mirrors group claims and, optionally, safe and neutral zones onto whichever of three web-map
 * plugins are running. start tears down existing hooks, then builds a hook for each plugin that is
 * present and enabled, logging and skipping any whose factory throws. Claim changes call
 * scheduleUpdate, which uses a flag so a burst collapses into one delayed task; that task rebuilds
 * the whole area list and pushes it to every hook, dropping any hook that throws. buildAreas
 * splits each owner's chunks by world and merges them into rectangles with per-world indexed ids.
 */
package com.example.GroupsAndClaims.webmap;

import com.example.GroupsAndClaims.GroupManager;
import com.example.GroupsAndClaims.GroupsAndClaims;
import com.example.GroupsAndClaims.model.ChunkPos;
import com.example.GroupsAndClaims.model.Group;
import com.example.GroupsAndClaims.util.Players;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Shows claims on any installed web map. An integration is created only if that plugin is running
 * (see {@link BlueMapHook}, {@link SquaremapHook}, {@link DynmapHook}). One that fails to connect
 * is skipped — the plugin's own features are never affected.
 */
public final class WebMapManager {

    /** Fill colours for the safe and neutral zones. */
    private static final int SAFE_RGB = 0x5555FF;
    private static final int NEUTRAL_RGB = 0xFFAA00;

    private final GroupsAndClaims plugin;
    private final List<Hook> hooks = new ArrayList<>();
    /**
     * Stays true from scheduling until the delayed task starts, which is what makes further calls
     * in that window no-ops.
     */
    private boolean updateScheduled;

    public WebMapManager(GroupsAndClaims plugin) {
        this.plugin = plugin;
    }

    /** Connects to whatever is installed; safe to call repeatedly. */
    public void start() {
        // Clearing first means calling start again never leaves duplicate hooks.
        shutdown();
        if (!plugin.settings().webMapEnabled) {
            return;
        }
        // BlueMap is given the update callback itself, while dynmap receives this manager.
        tryHook("BlueMap", () -> new BlueMapHook(plugin, this::scheduleUpdate));
        tryHook("squaremap", () -> new SquaremapHook(plugin));
        tryHook("dynmap", () -> new DynmapHook(this));
        if (!hooks.isEmpty()) {
            scheduleUpdate(); // initial draw
        }
    }

    private void tryHook(String pluginName, HookFactory factory) {
        Plugin p = Bukkit.getPluginManager().getPlugin(pluginName);
        // A plugin that is installed but disabled is skipped before its factory runs.
        if (p == null || !p.isEnabled()) {
            return;
        }
        // Catching Throwable means errors, not only exceptions, are logged and skipped.
        try {
            Hook hook = factory.create();
            hooks.add(hook);
            plugin.getLogger().info("Showing claims on " + hook.name() + ".");
        } catch (Throwable t) {
            // Connection failure — skip this map instead of breaking the plugin.
            plugin.getLogger().warning("Found " + pluginName + " but couldn't connect to it ("
                    + t + "). Claims won't show on it.");
        }
    }

    public void shutdown() {
        for (Hook h : hooks) {
            // A failing shutdown is ignored so the remaining hooks still shut down and the list is
            // still cleared.
            try { h.shutdown(); } catch (Throwable ignored) { }
        }
        hooks.clear();
    }

    /** Coalesces a burst of claim changes into a single redraw a few seconds later. */
    public void scheduleUpdate() {
        // Does nothing with no hooks, while a redraw is already pending, or once the plugin is
        // disabled.
        if (hooks.isEmpty() || updateScheduled || !plugin.isEnabled()) {
            return;
        }
        updateScheduled = true;
        // The delay is 100 ticks, about five seconds at 20 ticks per second.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            updateScheduled = false;
            List<MapArea> areas = buildAreas();
            // Iterates a copy because failing hooks are removed from hooks inside the loop.
            for (Hook hook : new ArrayList<>(hooks)) {
                try {
                    hook.update(areas);
                } catch (Throwable t) {
                    hooks.remove(hook);
                    plugin.getLogger().warning("Stopped updating " + hook.name() + " after an error: " + t);
                }
            }
        }, 100L);
    }

    private List<MapArea> buildAreas() {
        GroupManager gm = plugin.groups();
        List<MapArea> areas = new ArrayList<>();
        for (Group g : gm.all()) {
            // The tooltip is HTML, so names are escaped before being inserted.
            String tooltip = "<b>" + escape(g.name()) + "</b><br>Leader: "
                    + escape(Players.name(g.leader())) + "<br>Players: " + g.everyone().size();
            addAreas(areas, "group_" + g.name().toLowerCase(), g.name(), tooltip, g.color().value(), g.claims());
        }
        if (plugin.settings().webMapShowZones) {
            addAreas(areas, "zone_safe", "Safe Zone", "<b>Safe Zone</b>", SAFE_RGB, gm.safeZones());
            addAreas(areas, "zone_neutral", "Neutral Zone", "<b>Neutral Zone</b>", NEUTRAL_RGB, gm.neutralZones());
        }
        return areas;
    }

    private static void addAreas(List<MapArea> out, String idPrefix, String label, String tooltip, int rgb,
                                 Collection<ChunkPos> chunks) {
        // Each rectangle belongs to one world, so chunks are grouped per world before merging.
        Map<String, List<ChunkPos>> byWorld = new HashMap<>();
        for (ChunkPos c : chunks) {
            byWorld.computeIfAbsent(c.world(), k -> new ArrayList<>()).add(c);
        }
        byWorld.forEach((world, list) -> {
            int i = 0;
            for (double[] r : MapArea.merge(list)) {
                // The index restarts in each world, so the world name keeps ids distinct: prefix
                // "group_red team", world "world", i 0 gives "group_red_team_world_0".
                String id = (idPrefix + "_" + world + "_" + (i++)).toLowerCase().replaceAll("[^a-z0-9._-]", "_");
                out.add(new MapArea(id, world, label, tooltip, rgb, r[0], r[1], r[2], r[3]));
            }
        });
    }

    private static String escape(String s) {
        // The ampersand is replaced first; doing it last would turn "&lt;" into "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Reads the setting on each call rather than caching it.
     */
    double fillOpacity() {
        return plugin.settings().webMapFillOpacity;
    }

    /** Every world touched by {@code areas}. */
    static Set<String> worldsOf(List<MapArea> areas) {
        // A set collapses repeated worlds, and an empty list gives an empty set.
        Set<String> worlds = new HashSet<>();
        for (MapArea a : areas) {
            worlds.add(a.world());
        }
        return worlds;
    }

    /** One web-map integration; {@link WebMapManager} dispatches to whichever is present. */
    interface Hook {
        String name();

        /**
         * An exception here makes the manager stop calling this hook.
         */
        void update(List<MapArea> areas) throws Exception;

        void shutdown();
    }

    private interface HookFactory {
        /**
         * An exception here means the integration is logged and skipped.
         */
        Hook create() throws Exception;
    }
}
