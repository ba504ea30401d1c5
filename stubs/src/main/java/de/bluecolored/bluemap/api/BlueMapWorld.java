// Stand-in for the BlueMap API: only the members GroupsAndClaims calls.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;

/** A world (by its key) with a single map. */
public final class BlueMapWorld {
    private final String id;
    private final List<BlueMapMap> maps;

    BlueMapWorld(String id) {
        this.id = id;
        // Always exactly one map here, while a BlueMap world may have several.
        this.maps = List.of(new BlueMapMap());
    }

    public String getId() { return id; }
    public Collection<BlueMapMap> getMaps() { return maps; }
}
