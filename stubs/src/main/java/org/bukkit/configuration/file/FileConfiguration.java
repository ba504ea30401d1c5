// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    public abstract String saveToString();
}
