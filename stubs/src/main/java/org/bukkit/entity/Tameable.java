// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.entity;

import java.util.UUID;

public interface Tameable extends Entity {
    boolean isTamed();
    UUID getOwnerUniqueId();
}
