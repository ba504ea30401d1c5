// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;

public class VehicleDestroyEvent extends VehicleEvent {
    public VehicleDestroyEvent(Vehicle vehicle, Entity attacker) {
        super(vehicle, attacker);
    }
}
