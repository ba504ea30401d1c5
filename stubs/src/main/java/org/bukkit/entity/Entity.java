// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    List<Entity> getPassengers();
}
