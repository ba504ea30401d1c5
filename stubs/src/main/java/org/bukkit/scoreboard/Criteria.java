// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.scoreboard;

public interface Criteria {
    Criteria DUMMY = () -> "dummy";

    String getName();
}
