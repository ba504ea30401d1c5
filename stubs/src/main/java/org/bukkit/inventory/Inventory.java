// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.inventory;

import org.bukkit.Location;

public interface Inventory {
    InventoryHolder getHolder(boolean useSnapshot);
    Location getLocation();
}
