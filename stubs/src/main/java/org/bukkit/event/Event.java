// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event;

/** An event. The cancelled flag is kept here for the subclasses that declare {@link Cancellable}. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
