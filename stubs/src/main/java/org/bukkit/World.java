// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit;

import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.bukkit.block.Block;

public interface World extends Keyed {
    NamespacedKey getKey();
    UUID getUID();
    String getName();
    int getSeaLevel();
    Block getBlockAt(int x, int y, int z);
    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);
    void playSound(Location location, Sound sound, float volume, float pitch);

    @Override
    default Key key() { return getKey(); }
}
