// Stand-in for the web-map plug-ins: what each stand-in map can show of itself.
package standin;

import java.util.List;

public interface StandInMap {
    /** One line per marker the map holds now: id, world, rectangle, colour, label or tooltip. */
    List<String> describe();
}
