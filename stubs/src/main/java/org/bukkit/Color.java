// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    /**
     * Drops bits above 0xFFFFFF, while Bukkit throws on them.
     */
    public static Color fromRGB(int rgb) { return new Color(rgb & 0xFFFFFF); }

    public int asRGB() { return rgb; }
}
