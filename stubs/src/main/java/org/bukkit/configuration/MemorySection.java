// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in memory: keys in insertion order, nested maps held as child sections. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    /** Consulted for a path this section does not hold (only set on a root). */
    protected ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    @Override
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored and nested paths are never listed, unlike Bukkit, which with
        // deep set also returns paths such as "a.b".
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public Object get(String path) {
        int dot = path.indexOf('.');
        Object v = dot < 0 ? values.get(path)
                : values.get(path.substring(0, dot)) instanceof ConfigurationSection s
                        ? s.get(path.substring(dot + 1)) : null;
        return v == null && defaults != null ? defaults.get(path) : v;
    }

    @Override
    public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public String getString(String path) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? null : v.toString();
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o != null && !(o instanceof Map)) out.add(o.toString());
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) { return getLong(path, 0L); }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        MemorySection section = new MemorySection();
        map.forEach((k, v) -> section.set(String.valueOf(k), v));
        set(path, section);
        return section;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            // With a null value a missing parent is still created here as an empty section, where
            // Bukkit returns without creating anything.
            if (!(values.get(head) instanceof ConfigurationSection)) values.put(head, new MemorySection());
            ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            // A map becomes a child section here, while Bukkit's MemorySection stores the map
            // itself as the value.
            createSection(path, map);
        } else {
            values.put(path, value);
        }
    }

    /** The content as plain nested maps and lists, for writing. */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }
}
