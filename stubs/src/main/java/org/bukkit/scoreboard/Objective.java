// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.scoreboard;

public interface Objective {
    void setDisplaySlot(DisplaySlot slot);
    Score getScore(String entry);
}
