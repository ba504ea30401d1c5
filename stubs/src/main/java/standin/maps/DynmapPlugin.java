// Stand-in for the dynmap plug-in: only the marker API members GroupsAndClaims calls.
package standin.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInMap;

public class DynmapPlugin extends JavaPlugin implements StandInMap {
    private MarkerAPI api;

    /** Null while disabled. */
    public MarkerAPI getMarkerAPI() { return api; }

    @Override public void onEnable() { api = new MarkerAPI(); }
    @Override public void onDisable() { api = null; }

    @Override
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        if (api != null) {
            api.sets.values().forEach(set -> set.areas.values().forEach(a -> out.add(StandInMaps.line("dynmap",
                    a.world, a.id, a.xs[0], a.zs[0], a.xs[1], a.zs[1], a.fillRgb, a.label + " " + a.description))));
        }
        return out;
    }

    public static final class MarkerAPI {
        final Map<String, MarkerSet> sets = new LinkedHashMap<>();

        public MarkerSet getMarkerSet(String id) { return sets.get(id); }

        /** Null when the id is taken. */
        public MarkerSet createMarkerSet(String id, String label, Set<?> icons, boolean persistent) {
            return sets.containsKey(id) ? null : sets.computeIfAbsent(id, MarkerSet::new);
        }

        public final class MarkerSet {
            final String id;
            final Map<String, AreaMarker> areas = new LinkedHashMap<>();

            MarkerSet(String id) { this.id = id; }

            /** Null when the id is taken. xs and zs are the corners' coordinates. */
            public AreaMarker createAreaMarker(String id, String label, boolean markup, String world,
                                               double[] xs, double[] zs, boolean persistent) {
                return areas.containsKey(id) ? null : areas.computeIfAbsent(id, k -> new AreaMarker(id, label, world, xs, zs));
            }

            public Collection<AreaMarker> getAreaMarkers() { return List.copyOf(areas.values()); }

            public void deleteMarkerSet() { sets.remove(id, this); }

            public final class AreaMarker {
                final String id, label, world;
                final double[] xs, zs;
                int fillRgb;
                String description;

                AreaMarker(String id, String label, String world, double[] xs, double[] zs) {
                    this.id = id;
                    this.label = label;
                    this.world = world;
                    this.xs = xs.clone();
                    this.zs = zs.clone();
                }

                /**
                 * Opacity is dropped; only the colour is kept, for describe.
                 */
                public void setFillStyle(double opacity, int rgb) { fillRgb = rgb; }
                /**
                 * Nothing is kept here; dynmap stores the weight, opacity and colour and draws
                 * them as the area's outline.
                 */
                public void setLineStyle(int weight, double opacity, int rgb) {}
                public void setDescription(String html) { description = html; }
                public void deleteMarker() { areas.remove(id, this); }
            }
        }
    }
}
