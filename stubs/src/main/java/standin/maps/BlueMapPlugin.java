// Stand-in for the BlueMap plug-in: enabling it makes the stand-in BlueMapAPI available.
package standin.maps;

import java.util.ArrayList;
import java.util.List;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Shape;

import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInMap;

public class BlueMapPlugin extends JavaPlugin implements StandInMap {
    /**
     * Here the API is ready as soon as onEnable runs; BlueMap itself makes it available later,
     * after loading its maps.
     */
    @Override public void onEnable() { BlueMapAPI.setEnabled(true); }
    @Override public void onDisable() { BlueMapAPI.setEnabled(false); }

    @Override
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        BlueMapAPI.getInstance().ifPresent(api -> {
            for (BlueMapWorld w : api.getWorlds()) {
                for (BlueMapMap map : w.getMaps()) {
                    map.getMarkerSets().values().forEach(set -> set.getMarkers().forEach((id, m) -> {
                        Shape s = m.getShape();
                        out.add(StandInMaps.line("BlueMap", w.getId(), id, s.x1(), s.z1(), s.x2(), s.z2(),
                                m.getFillColor() == null ? 0 : m.getFillColor().rgb(), m.getLabel() + " " + m.getDetail()));
                    }));
                }
            }
        });
        return out;
    }
}
