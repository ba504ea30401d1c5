package com.example.GroupsAndClaims.webmap;

import com.example.GroupsAndClaims.GroupsAndClaims;
import com.example.GroupsAndClaims.util.Worlds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.World;

/** Live map markers through BlueMap's API. Registered reflectively because
  * BlueMap is optional and the plugin must load without it. */
final class BlueMapHook implements WebMapManager.Hook {
    private static final String API = "de.bluecolored.bluemap.api.";
    private static final String SET_ID = "groupsandclaims";

    private final GroupsAndClaims plugin;
    private final Consumer<Object> onEnable;
    private final Consumer<Object> onDisable;
    /**
     * Written from BlueMap's enable and disable callbacks and read in update; volatile makes each
     * write visible across threads.
     */
    private volatile Object api;

    BlueMapHook(GroupsAndClaims plugin, Runnable requestRedraw) throws Exception {
        this.plugin = plugin;
        Class<?> apiCls = Reflect.cls(API + "BlueMapAPI");
        // `api` is also the "active" flag: null until the host calls onEnable
        // and again once onDisable fires. These references let shutdown()
        // unregister the listeners explicitly.
        this.onEnable = a -> {
            api = a;
            // BlueMap may enable after us: redraw once it's up so areas appear
            // without waiting for the next change.
            plugin.getServer().getScheduler().runTask(plugin, requestRedraw);
        };
        this.onDisable = a -> api = null;
        Reflect.callStatic(apiCls, "onEnable", onEnable);
        Reflect.callStatic(apiCls, "onDisable", onDisable);
    }

    @Override public String name() { return "BlueMap"; }

    @Override
    @SuppressWarnings("unchecked")
    public void update(List<MapArea> areas) throws Exception {
        // The field is read once, so the null check and every later use see the same API instance.
        Object bmApi = api;
        if (bmApi == null) return; // BlueMap not enabled yet; onEnable redraws
        Class<?> markerSetCls = Reflect.cls(API + "markers.MarkerSet");
        Class<?> shapeCls = Reflect.cls(API + "math.Shape");
        Class<?> colorCls = Reflect.cls(API + "math.Color");
        Class<?> shapeMarkerCls = Reflect.cls(API + "markers.ShapeMarker");
        // Only the fill uses this opacity. The outline is always drawn fully opaque (1.0).
        float opacity = (float) plugin.webMap().fillOpacity();

        for (String worldKey : WebMapManager.worldsOf(areas)) {
            World world = Worlds.byKey(worldKey);
            if (world == null) continue;
            Optional<?> bmWorld = (Optional<?>) Reflect.call(bmApi, "getWorld", world);
            if (bmWorld.isEmpty()) continue;
            for (Object map : (Collection<?>) Reflect.call(bmWorld.get(), "getMaps")) {
                Map<String, Object> sets = (Map<String, Object>) Reflect.call(map, "getMarkerSets");
                // A new set is built for each map and replaces the old one under SET_ID, so areas
                // that were removed disappear.
                Object set = Reflect.construct(markerSetCls, "Claims");
                Map<String, Object> markers = (Map<String, Object>) Reflect.call(set, "getMarkers");
                for (MapArea area : areas) {
                    if (!area.world().equals(worldKey)) continue;
                    Object shape = Reflect.callStatic(shapeCls, "createRect",
                            area.minX(), area.minZ(), area.maxX(), area.maxZ());
                    // Markers are placed at the world's sea level.
                    float y = world.getSeaLevel();
                    Object marker = Reflect.construct(shapeMarkerCls, area.label(), shape, y);
                    // Unpacks 0xRRGGBB. For example, 0x3366CC gives r=51, g=102, b=204.
                    int r = (area.rgb() >> 16) & 0xFF;
                    int g = (area.rgb() >> 8) & 0xFF;
                    int b = area.rgb() & 0xFF;
                    Reflect.call(marker, "setFillColor", Reflect.construct(colorCls, r, g, b, opacity));
                    Reflect.call(marker, "setLineColor", Reflect.construct(colorCls, r, g, b, 1.0f));
                    Reflect.call(marker, "setDetail", area.tooltipHtml());
                    // With depth testing off, the marker is drawn over terrain instead of being
                    // hidden by it.
                    Reflect.call(marker, "setDepthTestEnabled", false);
                    // Markers are keyed by area id, so when two areas share an id the later one
                    // replaces the earlier.
                    markers.put(area.id(), marker);
                }
                sets.put(SET_ID, set);
            }
        }
        // Worlds we reference no longer must not keep stale regions.
        for (World world : plugin.getServer().getWorlds()) {
            if (WebMapManager.worldsOf(areas).contains(Worlds.key(world))) continue;
            Optional<?> bmWorld = (Optional<?>) Reflect.call(bmApi, "getWorld", world);
            if (bmWorld.isEmpty()) continue;
            for (Object map : (Collection<?>) Reflect.call(bmWorld.get(), "getMaps")) {
                ((Map<?, ?>) Reflect.call(map, "getMarkerSets")).remove(SET_ID);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void shutdown() {
        // Deregister the listeners first, then remove our marker sets.
        try {
            Class<?> apiCls = Reflect.cls(API + "BlueMapAPI");
            Reflect.callStatic(apiCls, "unregisterListener", onEnable);
            Reflect.callStatic(apiCls, "unregisterListener", onDisable);
        } catch (Throwable t) {
            // Best-effort.
        }
        // This runs after the listeners are gone, so a late onEnable cannot re-arm the hook.
        Object bmApi = api;
        if (bmApi == null) return;
        try {
            // The world list is copied before iterating.
            for (World world : new ArrayList<>(plugin.getServer().getWorlds())) {
                Optional<?> bmWorld = (Optional<?>) Reflect.call(bmApi, "getWorld", world);
                if (bmWorld.isEmpty()) continue;
                for (Object map : (Collection<?>) Reflect.call(bmWorld.get(), "getMaps")) {
                    ((Map<?, ?>) Reflect.call(map, "getMarkerSets")).remove(SET_ID);
                }
            }
        } catch (Throwable ignored) {
            // Best-effort: the host is going away regardless.
        }
    }
}
