// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A node of a configuration; paths are dotted ("a.b.c") and lead into nested sections. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Object get(String path);
    boolean isList(String path);
    String getString(String path);
    List<String> getStringList(String path);
    List<Map<?, ?>> getMapList(String path);
    ConfigurationSection getConfigurationSection(String path);
    int getInt(String path, int def);
    long getLong(String path);
    long getLong(String path, long def);
    boolean getBoolean(String path, boolean def);
    double getDouble(String path, double def);
    ConfigurationSection createSection(String path, Map<?, ?> values);
    void set(String path, Object value);
}
