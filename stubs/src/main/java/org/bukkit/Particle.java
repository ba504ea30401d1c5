// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit;

public enum Particle {
    EXPLOSION, DUST;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
