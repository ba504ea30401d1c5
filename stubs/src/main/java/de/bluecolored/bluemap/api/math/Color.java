// Stand-in for the BlueMap API: only the members GroupsAndClaims calls.
package de.bluecolored.bluemap.api.math;

public record Color(int r, int g, int b, float alpha) {
    public int rgb() { return r << 16 | g << 8 | b; }
}
