// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Cancellable here, while Bukkit's HangingEvent itself is not; only its subclasses are.
 */
public abstract class HangingEvent extends Event implements Cancellable {
    private final Hanging hanging;

    protected HangingEvent(Hanging hanging) { this.hanging = hanging; }

    public Hanging getEntity() { return hanging; }
}
