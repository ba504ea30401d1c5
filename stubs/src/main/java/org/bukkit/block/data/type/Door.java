// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;

public interface Door extends Bisected {
}
