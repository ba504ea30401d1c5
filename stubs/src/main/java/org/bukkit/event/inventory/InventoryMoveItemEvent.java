// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory source;
    private final Inventory destination;
    private final boolean didSourceInitiate;

    public Inventory getSource() { return source; }
    public Inventory getDestination() { return destination; }
    /** The inventory that moves the item: the source pushing, or the destination pulling. */
    public Inventory getInitiator() { return didSourceInitiate ? source : destination; }

    public InventoryMoveItemEvent(Inventory source, Inventory destination, boolean didSourceInitiate) {
        this.source = source;
        this.destination = destination;
        this.didSourceInitiate = didSourceInitiate;
    }
}
