// Stand-in for the BlueMap API: only the members GroupsAndClaims calls, plus the switch the stand-in plug-in turns.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** The API while the stand-in BlueMap plug-in is enabled: one {@link BlueMapWorld} per server world. */
public final class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> ENABLE = new ArrayList<>(), DISABLE = new ArrayList<>();
    private static BlueMapAPI instance;
    private final Map<String, BlueMapWorld> worlds = new LinkedHashMap<>();

    private BlueMapAPI() {}

    /** Adds an enable listener; called at once when the API is already enabled. */
    public static void onEnable(Consumer<BlueMapAPI> listener) {
        ENABLE.add(listener);
        if (instance != null) run(listener, instance);
    }

    public static void onDisable(Consumer<BlueMapAPI> listener) { DISABLE.add(listener); }

    public static boolean unregisterListener(Consumer<BlueMapAPI> listener) {
        return ENABLE.remove(listener) | DISABLE.remove(listener);
    }

    public static Optional<BlueMapAPI> getInstance() { return Optional.ofNullable(instance); }

    /** Stand-in switch for the plug-in: makes a fresh API available (true) or takes it away (false). */
    public static void setEnabled(boolean enabled) {
        BlueMapAPI api = enabled ? new BlueMapAPI() : instance;
        if (api == null) return;
        if (enabled) instance = api;
        for (Consumer<BlueMapAPI> l : List.copyOf(enabled ? ENABLE : DISABLE)) run(l, api);
        if (!enabled) instance = null;
    }

    private static void run(Consumer<BlueMapAPI> listener, BlueMapAPI api) {
        try {
            listener.accept(api);
        } catch (RuntimeException e) {
            Logger.getLogger("BlueMap").log(Level.SEVERE, "BlueMapAPI listener failed", e);
        }
    }

    /** The BlueMap world of a world the server has. */
    public Optional<BlueMapWorld> getWorld(Object world) {
        return world instanceof World w && Bukkit.getWorld(w.getKey()) == w
                ? Optional.of(worlds.computeIfAbsent(w.getKey().asString(), BlueMapWorld::new)) : Optional.empty();
    }

    /**
     * Lists only worlds already asked for through getWorld, while BlueMap lists every world it has
     * loaded.
     */
    public Collection<BlueMapWorld> getWorlds() { return worlds.values(); }
}
