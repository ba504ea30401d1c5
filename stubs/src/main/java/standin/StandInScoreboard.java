// Stand-in for the Paper server: a scoreboard whose sidebar objective can be read as text.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

final class StandInScoreboard implements Scoreboard {
    private final List<Board> objectives = new ArrayList<>();

    private static final class Board implements Objective {
        final Component title;
        final Map<String, Integer> scores = new LinkedHashMap<>();
        DisplaySlot slot;

        Board(Component title) { this.title = title; }

        /**
         * Bukkit clears the slot's previous objective; here several objectives can share SIDEBAR.
         */
        @Override public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }
        @Override public Score getScore(String entry) { return score -> scores.put(entry, score); }
    }

    @Override
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        // Name and criteria are ignored, so a repeated name adds another objective, where Bukkit
        // throws.
        Board board = new Board(displayName);
        objectives.add(board);
        return board;
    }

    /** Title, then the entries by score, highest first (entries keep their colour codes). */
    List<String> sidebar() {
        List<String> out = new ArrayList<>();
        for (Board b : objectives) {
            if (b.slot != DisplaySlot.SIDEBAR) continue;
            out.add(StandInPlayer.plain(b.title));
            b.scores.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue())
                    .forEach(e -> out.add(e.getKey()));
        }
        return out;
    }
}
