/*
 * Converts between a World and its namespaced key string; byKey returns null for an invalid key or
 * an unloaded world.
 */
package com.example.GroupsAndClaims.util;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

public final class Worlds {
    private Worlds() {}

    public static String key(World world) { return world.getKey().asString(); }

    public static World byKey(String key) {
        NamespacedKey nk = NamespacedKey.fromString(key);
        return nk == null ? null : Bukkit.getWorld(nk);
    }
}
