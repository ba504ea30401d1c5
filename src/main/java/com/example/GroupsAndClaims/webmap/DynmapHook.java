/*
 * Draws claim rectangles as area markers in one Dynmap marker set, reached through reflection. The
 * constructor fetches or creates the set once. Each update deletes every area marker in it, then
 * recreates one marker per area whose world is loaded. shutdown deletes the whole set.
 */
package com.example.GroupsAndClaims.webmap;

import com.example.GroupsAndClaims.util.Worlds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** Live map areas through Dynmap's API, registered reflectively (optional
  * integration). Cleared and rebuilt on every update. */
final class DynmapHook implements WebMapManager.Hook {
    private static final String SET_ID = "groupsandclaims";

    private final Object markerSet;
    private final WebMapManager manager;

    DynmapHook(WebMapManager manager) throws Exception {
        this.manager = manager;
        Object dynmap = Bukkit.getPluginManager().getPlugin("dynmap");
        Object markerApi = Reflect.call(dynmap, "getMarkerAPI");
        // Throwing here makes construction fail, so no hook exists while the marker API is
        // unavailable.
        if (markerApi == null) throw new IllegalStateException("Dynmap marker API is not ready");
        Object set = Reflect.call(markerApi, "getMarkerSet", SET_ID);
        // An existing set under SET_ID is reused; a new set labelled Claims is created only when
        // none exists.
        if (set == null) set = Reflect.call(markerApi, "createMarkerSet", SET_ID, "Claims", null, false);
        this.markerSet = set;
    }

    @Override public String name() { return "Dynmap"; }

    @Override
    public void update(List<MapArea> areas) throws Exception {
        clear();
        double opacity = manager.fillOpacity();
        for (MapArea a : areas) {
            World world = Worlds.byKey(a.world());
            if (world == null) continue;
            // The corners are passed as parallel x and z arrays, whose two entries are the
            // rectangle's opposite corners.
            double[] xs = {a.minX(), a.maxX()};
            double[] zs = {a.minZ(), a.maxZ()};
            Object marker = Reflect.call(markerSet, "createAreaMarker",
                    a.id(), a.label(), false, world.getName(), xs, zs, false);
            // A null result is skipped instead of styled.
            if (marker == null) continue;
            Reflect.call(marker, "setFillStyle", opacity, a.rgb());
            Reflect.call(marker, "setLineStyle", 2, 0.9, a.rgb());
            Reflect.call(marker, "setDescription", a.tooltipHtml());
        }
    }

    private void clear() throws Exception {
        // The markers are copied first so that deleting them does not change the collection while
        // it is being iterated.
        for (Object marker : new ArrayList<>((Collection<?>) Reflect.call(markerSet, "getAreaMarkers"))) {
            Reflect.call(marker, "deleteMarker");
        }
    }

    @Override
    public void shutdown() {
        try {
            Reflect.call(markerSet, "deleteMarkerSet");
        } catch (Throwable ignored) {
            // Best-effort: the host is going away regardless.
        }
    }
}
