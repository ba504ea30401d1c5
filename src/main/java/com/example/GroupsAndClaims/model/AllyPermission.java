package com.example.GroupsAndClaims.model;

import java.util.Locale;

/**
 * What a group lets its allies do in its claims. Declaration order is the order groups.yml lists
 * them in, because an EnumSet iterates in that order.
 */
public enum AllyPermission {
    DOORS, CONTAINERS, BUILD;

    /** The lower-case word shown to players and stored in groups.yml, e.g. {@code "doors"}. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Reads an id in any case. Returns {@code null} for null or an unknown word. */
    public static AllyPermission parse(String id) {
        for (AllyPermission p : values()) {
            if (p.id().equalsIgnoreCase(id)) return p;
        }
        return null;
    }
}
