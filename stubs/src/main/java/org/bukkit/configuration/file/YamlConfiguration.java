// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written as YAML through SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    /** The file's content; empty when it is missing or unreadable (the problem is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                Logger.getLogger("YamlConfiguration").severe("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    /** The reader's content; the reader is closed. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            config.loadFromString(new Yaml().load(reader) instanceof Map<?, ?> m ? m : Map.of());
        } catch (IOException e) {
            Logger.getLogger("YamlConfiguration").severe("Cannot load configuration: " + e);
        }
        return config;
    }

    public void loadFromString(String text) {
        // A top level that is not a map gives an empty configuration here, and malformed YAML
        // throws SnakeYAML's own unchecked exception; Bukkit throws InvalidConfigurationException
        // in both cases.
        loadFromString(new Yaml().load(text) instanceof Map<?, ?> m ? m : Map.of());
    }

    private void loadFromString(Map<?, ?> root) {
        values.clear();
        root.forEach((k, v) -> set(String.valueOf(k), v));
    }

    @Override
    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        StringBuilder out = new StringBuilder();
        for (String line : options.getHeader()) out.append("# ").append(line).append('\n');
        return out.append(values.isEmpty() ? "" : new Yaml(dump).dump(toMap())).toString();
    }
}
