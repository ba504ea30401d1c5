// Stand-in for the BlueMap API: only the members GroupsAndClaims calls.
package de.bluecolored.bluemap.api;

import java.util.LinkedHashMap;
import java.util.Map;

import de.bluecolored.bluemap.api.markers.MarkerSet;

public final class BlueMapMap {
    private final Map<String, MarkerSet> markerSets = new LinkedHashMap<>();

    /** Live: what is put in or removed shows on the map. */
    public Map<String, MarkerSet> getMarkerSets() { return markerSets; }
}
