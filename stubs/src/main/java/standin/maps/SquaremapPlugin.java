// Stand-in for the squaremap plug-in: registers a Squaremap whose worlds have working layer registries.
package standin.maps;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInMap;
import xyz.jpenilla.squaremap.api.BukkitAdapter;
import xyz.jpenilla.squaremap.api.HtmlComponentSerializer;
import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.LayerProvider;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.Pair;
import xyz.jpenilla.squaremap.api.PlayerManager;
import xyz.jpenilla.squaremap.api.Registry;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.Squaremap;
import xyz.jpenilla.squaremap.api.SquaremapProvider;
import xyz.jpenilla.squaremap.api.WorldIdentifier;
import xyz.jpenilla.squaremap.api.marker.Rectangle;

public class SquaremapPlugin extends JavaPlugin implements StandInMap, Squaremap {
    private final Map<String, MapWorld> worlds = new LinkedHashMap<>();

    @Override public void onEnable() { provide(this); }

    @Override
    public void onDisable() {
        provide(null);
        worlds.clear();
    }

    private static void provide(Squaremap squaremap) {
        try {
            var register = SquaremapProvider.class.getDeclaredMethod("register", Squaremap.class);
            register.setAccessible(true);
            register.invoke(null, squaremap);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The map of a world the server has, by its key. */
    @Override
    public Optional<MapWorld> getWorldIfEnabled(WorldIdentifier id) {
        // Every world the server has gets a map here, unlike squaremap, which gives one only for
        // worlds enabled in its configuration.
        return getServer().getWorlds().stream().filter(w -> w.key().asString().equals(id.asString())).findFirst()
                .map(w -> worlds.computeIfAbsent(id.asString(), k -> new MapWorldImpl(BukkitAdapter.worldIdentifier(w), new Layers<>())));
    }

    @Override
    public Collection<MapWorld> mapWorlds() {
        return getServer().getWorlds().stream().map(w -> getWorldIfEnabled(BukkitAdapter.worldIdentifier(w)).get()).toList();
    }

    /**
     * Returns null in this stub, unlike squaremap, which supplies a working icon registry, player
     * manager, web directory and HTML serializer.
     */
    @Override public Registry<BufferedImage> iconRegistry() { return null; }
    @Override public PlayerManager playerManager() { return null; }
    @Override public Path webDir() { return null; }
    @Override public HtmlComponentSerializer htmlComponentSerializer() { return null; }

    private record MapWorldImpl(WorldIdentifier identifier, Registry<LayerProvider> layerRegistry) implements MapWorld {}

    private static final class Layers<T> implements Registry<T> {
        private final Map<Key, T> entries = new LinkedHashMap<>();

        @Override
        public void register(Key key, T value) {
            if (entries.putIfAbsent(key, value) != null) throw new IllegalArgumentException("Already registered: " + key);
        }

        @Override
        public void unregister(Key key) {
            if (entries.remove(key) == null) throw new IllegalArgumentException("Not registered: " + key);
        }

        @Override public boolean hasEntry(Key key) { return entries.containsKey(key); }

        @Override
        public T get(Key key) {
            if (!entries.containsKey(key)) throw new IllegalArgumentException("Not registered: " + key);
            return entries.get(key);
        }

        @Override
        public Iterable<Pair<Key, T>> entries() {
            return entries.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())).toList();
        }
    }

    /** Rectangles of simple layers; other markers and layers are listed without a rectangle. */
    @Override
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        for (MapWorld w : worlds.values()) {
            for (Pair<Key, LayerProvider> layer : w.layerRegistry().entries()) {
                if (!(layer.right() instanceof SimpleLayerProvider p)) {
                    out.add("squaremap " + w.identifier().asString() + " layer " + layer.left().getKey());
                    continue;
                }
                p.registeredMarkers().forEach((key, m) -> out.add(m instanceof Rectangle r
                        ? StandInMaps.line("squaremap", w.identifier().asString(), key.getKey(), r.point1().x(),
                        r.point1().z(), r.point2().x(), r.point2().z(), m.markerOptions().fillColor() == null ? 0 : m.markerOptions().fillColor().getRGB(),
                        m.markerOptions().hoverTooltip())
                        : "squaremap " + w.identifier().asString() + " " + key.getKey() + " " + m.getClass().getSimpleName()));
            }
        }
        return out;
    }
}
