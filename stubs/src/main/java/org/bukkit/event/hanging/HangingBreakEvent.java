// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;

public class HangingBreakEvent extends HangingEvent {
    public enum RemoveCause { ENTITY, EXPLOSION }

    private final RemoveCause cause;

    public RemoveCause getCause() { return cause; }

    public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
        super(hanging);
        this.cause = cause;
    }
}
