// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit;

public enum Particle {
    EXPLOSION, DUST;

    public static class DustOptions {
        private final Color color;

        /**
         * The size is dropped here, while Bukkit keeps it and returns it from getSize.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
        }

        public Color getColor() { return color; }
    }
}
