// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String permission);
}
