/*
 * Shows claim rectangles on squaremap through reflection, using one Claims layer provider per
 * world that is created on first use and cached in providers. Each update first clears the markers
 * of every cached provider. It then builds a rectangle marker from each area's two corners, styles
 * it with the area color, the configured fill opacity and the tooltip, and adds it under the area
 * id. shutdown unregisters the layer key from every enabled map world and empties the cache, so a
 * later update builds and registers new providers.
 */
package com.example.GroupsAndClaims.webmap;

import com.example.GroupsAndClaims.GroupsAndClaims;
import com.example.GroupsAndClaims.util.Worlds;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** Live map regions through Squaremap's API, registered reflectively (optional
  * integration). One simple layer provider per world; markers store their
  * rectangle as two corner points. */
final class SquaremapHook implements WebMapManager.Hook {
    private static final String API = "xyz.jpenilla.squaremap.api.";

    private final GroupsAndClaims plugin;
    private final Object squaremap;
    private final Object layerKey;
    /**
     * A value may be null for a world without an enabled map; containsKey tells such a cached miss
     * apart from a world not yet seen.
     */
    private final Map<String, Object> providers = new HashMap<>(); // world key -> SimpleLayerProvider

    SquaremapHook(GroupsAndClaims plugin) throws Exception {
        this.plugin = plugin;
        // The squaremap instance and the layer key are resolved once and reused by every update
        // and by shutdown.
        this.squaremap = Reflect.callStatic(Reflect.cls(API + "SquaremapProvider"), "get");
        this.layerKey = Reflect.callStatic(Reflect.cls(API + "Key"), "of", "groupsandclaims_claims");
    }

    @Override public String name() { return "squaremap"; }

    @Override
    public void update(List<MapArea> areas) throws Exception {
        // Clearing removes markers but keeps the provider and its layer, so
        // they are refilled in place.
        for (Object provider : providers.values()) {
            Reflect.call(provider, "clearMarkers");
        }
        Class<?> keyCls = Reflect.cls(API + "Key");
        Class<?> pointCls = Reflect.cls(API + "Point");
        Class<?> markerCls = Reflect.cls(API + "marker.Marker");
        Class<?> optionsCls = Reflect.cls(API + "marker.MarkerOptions");
        double opacity = plugin.webMap().fillOpacity();
        for (MapArea a : areas) {
            Object provider = providerFor(a.world());
            // Areas in unloaded worlds, or in worlds without an enabled map, are skipped.
            if (provider == null) continue;
            Object p1 = Reflect.callStatic(pointCls, "of", a.minX(), a.minZ());
            Object p2 = Reflect.callStatic(pointCls, "of", a.maxX(), a.maxZ());
            Object rect = Reflect.callStatic(markerCls, "rectangle", p1, p2);
            Object builder = Reflect.callStatic(optionsCls, "builder");
            // Color(int) takes only the low 24 bits as RGB with full alpha, so transparency comes
            // only from fillOpacity.
            Color color = new Color(a.rgb());
            // Each builder call's result is reassigned, which follows the chain without assuming
            // the builder changes in place.
            builder = Reflect.call(builder, "strokeColor", color);
            builder = Reflect.call(builder, "fillColor", color);
            builder = Reflect.call(builder, "fillOpacity", opacity);
            builder = Reflect.call(builder, "hoverTooltip", a.tooltipHtml());
            Reflect.call(rect, "markerOptions", Reflect.call(builder, "build"));
            // Each marker is keyed by its area id within that world's provider.
            Reflect.call(provider, "addMarker", Reflect.callStatic(keyCls, "of", a.id()), rect);
        }
    }

    private Object providerFor(String worldKey) throws Exception {
        // A cached null is returned as well, so a world without a map is looked up only once until
        // shutdown clears the cache.
        if (providers.containsKey(worldKey)) return providers.get(worldKey);
        World world = Worlds.byKey(worldKey);
        Object provider = null;
        if (world != null) {
            Object id = Reflect.callStatic(Reflect.cls(API + "BukkitAdapter"), "worldIdentifier", world);
            Optional<?> mapWorld = (Optional<?>) Reflect.call(squaremap, "getWorldIfEnabled", id);
            if (mapWorld.isPresent()) {
                Object builder = Reflect.callStatic(Reflect.cls(API + "SimpleLayerProvider"), "builder", "Claims");
                builder = Reflect.call(builder, "showControls", true);
                builder = Reflect.call(builder, "defaultHidden", false);
                provider = Reflect.call(builder, "build");
                Object registry = Reflect.call(mapWorld.get(), "layerRegistry");
                // Any entry already under layerKey is removed before registering, so the new
                // provider replaces it rather than sitting beside it.
                if ((boolean) Reflect.call(registry, "hasEntry", layerKey)) {
                    Reflect.call(registry, "unregister", layerKey);
                }
                Reflect.call(registry, "register", layerKey, provider);
            }
        }
        providers.put(worldKey, provider); // also caches "no map world", avoiding retries
        return provider;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void shutdown() {
        // Best-effort: unregister the layer on every world and drop the
        // provider references.
        for (World world : Bukkit.getWorlds()) {
            // Each world has its own try, so a failure on one world does not stop the layer from
            // being unregistered from the others.
            try {
                Object id = Reflect.callStatic(Reflect.cls(API + "BukkitAdapter"), "worldIdentifier", world);
                Optional<?> mapWorld = (Optional<?>) Reflect.call(squaremap, "getWorldIfEnabled", id);
                if (mapWorld.isPresent()) {
                    Object registry = Reflect.call(mapWorld.get(), "layerRegistry");
                    if ((boolean) Reflect.call(registry, "hasEntry", layerKey)) {
                        Reflect.call(registry, "unregister", layerKey);
                    }
                }
            } catch (Throwable ignored) {
                // Best-effort per world.
            }
        }
        // Emptying the cache means a later update creates and registers fresh providers instead of
        // filling providers that were unregistered.
        providers.clear();
    }
}
