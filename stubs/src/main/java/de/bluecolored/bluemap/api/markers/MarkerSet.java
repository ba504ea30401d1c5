// Stand-in for the BlueMap API: only the members GroupsAndClaims calls.
package de.bluecolored.bluemap.api.markers;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MarkerSet {
    private final Map<String, ShapeMarker> markers = new LinkedHashMap<>();

    /**
     * The label is ignored here, while BlueMap keeps it.
     */
    public MarkerSet(String label) {}

    public Map<String, ShapeMarker> getMarkers() { return markers; }
}
