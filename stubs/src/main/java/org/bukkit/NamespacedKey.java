// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit;

import java.util.Locale;

import net.kyori.adventure.key.Key;

/** A namespace:value key, also an adventure Key. */
public final class NamespacedKey implements Key {
    private final String namespace;
    private final String value;

    /**
     * No validation here, while Bukkit's constructor throws on an invalid namespace or value.
     */
    public NamespacedKey(String namespace, String value) {
        this.namespace = namespace;
        this.value = value;
    }

    /** "ns:value", or "value" in the minecraft namespace; null when malformed. */
    public static NamespacedKey fromString(String text) {
        // Null gives null here, while Bukkit's fromString throws on a null string.
        if (text == null) return null;
        String s = text.toLowerCase(Locale.ROOT);
        int colon = s.indexOf(':');
        String ns = colon < 0 ? MINECRAFT_NAMESPACE : s.substring(0, colon);
        String val = s.substring(colon + 1);
        if (ns.isEmpty() || val.isEmpty() || !Key.parseableNamespace(ns) || !Key.parseableValue(val)) {
            return null;
        }
        return new NamespacedKey(ns, val);
    }

    @Override public String namespace() { return namespace; }
    @Override public String value() { return value; }
    @Override public String asString() { return namespace + ":" + value; }
    @Override public String toString() { return asString(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key k && namespace.equals(k.namespace()) && value.equals(k.value());
    }

    @Override
    public int hashCode() { return asString().hashCode(); }
}
