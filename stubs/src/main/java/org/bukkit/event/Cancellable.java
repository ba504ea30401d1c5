// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
