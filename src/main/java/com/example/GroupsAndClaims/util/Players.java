package com.example.GroupsAndClaims.util;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class Players {
    private Players() {}

    /** Best-effort name for a UUID (online first, then the offline cache). */
    public static String name(UUID uuid) {
        // Online players are checked first, so a name changed this session wins over the cached
        // one.
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        String n = Bukkit.getOfflinePlayer(uuid).getName();
        return n != null ? n : "Unknown";
    }

    /** Resolve a case-insensitive name among the given candidates. */
    public static UUID findAmong(Collection<UUID> candidates, String name) {
        for (UUID uuid : candidates) {
            // The match ignores case and the first one in iteration order wins. Returns null when
            // nothing matches.
            if (name.equalsIgnoreCase(name(uuid))) return uuid;
        }
        return null;
    }
}
