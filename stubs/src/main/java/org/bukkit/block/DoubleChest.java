// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/**
 * An interface here, whereas Bukkit's DoubleChest is a class.
 */
public interface DoubleChest extends InventoryHolder {
    InventoryHolder getLeftSide(boolean useSnapshot);
    InventoryHolder getRightSide(boolean useSnapshot);
}
