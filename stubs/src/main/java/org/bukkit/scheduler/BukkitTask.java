// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
