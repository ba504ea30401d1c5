// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.configuration.file;

import java.util.List;

public final class YamlConfigurationOptions {
    private List<String> header = List.of();

    public YamlConfigurationOptions setHeader(List<String> lines) {
        // Null throws here, while Bukkit takes it as no header.
        header = List.copyOf(lines);
        return this;
    }

    public List<String> getHeader() { return header; }
}
