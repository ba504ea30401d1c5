// Stand-in for the web-map plug-ins: installs BlueMap, squaremap and dynmap on the stand-in server.
package standin.maps;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

public final class StandInMaps {
    private StandInMaps() {}

    /** Adds the three maps under the names the plug-ins look up and enables them; call before loading others. */
    public static List<JavaPlugin> install(StandInServer server) {
        List<JavaPlugin> maps = List.of(server.addPlugin(new BlueMapPlugin(), "BlueMap"),
                server.addPlugin(new SquaremapPlugin(), "squaremap"), server.addPlugin(new DynmapPlugin(), "dynmap"));
        maps.forEach(server::enable);
        return maps;
    }

    /** One describe() line: "map world id [x1,z1 -> x2,z2] #rrggbb text". */
    static String line(String map, String world, String id, double x1, double z1, double x2, double z2,
                       int rgb, String text) {
        // Masking drops the alpha byte, so 0x80FF0000 prints as #ff0000.
        return String.format("%s %s %s [%s,%s -> %s,%s] #%06x %s", map, world, id, x1, z1, x2, z2, rgb & 0xFFFFFF, text);
    }
}
