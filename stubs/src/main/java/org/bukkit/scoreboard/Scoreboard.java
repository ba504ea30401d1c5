// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);
}
