// Stand-in for the Paper server: a world that keeps block types by position (air by default),
// its entities, and the particles and sounds played in it.
package standin;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class StandInWorld implements World {
    private final String name;
    private final NamespacedKey key;
    private final UUID uid;
    final Map<List<Integer>, Material> blocks = new HashMap<>();
    /** Particles and sounds played in the world, e.g. "EXPLOSION 0.5 65.0 0.5". */
    public final List<String> effects = new ArrayList<>();

    StandInWorld(String name, NamespacedKey key) {
        this.name = name;
        this.key = key;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public UUID getUID() { return uid; }
    @Override public String getName() { return name; }
    /**
     * Every world reports the overworld's 63 here; Paper gives the sea level of each world's own
     * generator.
     */
    @Override public int getSeaLevel() { return 63; }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    /** Sets a block's type, as the game does when something is built. */
    public Block setBlock(int x, int y, int z, Material type) {
        Block b = getBlockAt(x, y, z);
        b.setType(type);
        return b;
    }

    /** Spawns an entity of the given kind at the location. */
    public Entity spawn(StandInEntity.Kind kind, Location at) {
        StandInEntity state = new StandInEntity(kind, at);
        return (Entity) Proxy.newProxyInstance(StandInWorld.class.getClassLoader(), kind.types, state);
    }

    @Override
    public void spawnParticle(Particle particle, Location l, int count, double ox, double oy, double oz, double extra) {
        // Count, offsets and extra are ignored; only the type and position are recorded.
        effects.add(particle + " " + l.getX() + " " + l.getY() + " " + l.getZ());
    }

    @Override
    public void playSound(Location l, Sound sound, float volume, float pitch) {
        effects.add(sound + " " + l.getX() + " " + l.getY() + " " + l.getZ());
    }

    @Override
    public String toString() { return "World[" + name + "]"; }
}
