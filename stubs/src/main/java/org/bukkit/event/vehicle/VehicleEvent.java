// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Paper, the attacker and cancelling sit here, not in subclasses.
 */
public abstract class VehicleEvent extends Event implements Cancellable {
    private final Vehicle vehicle;
    private final Entity attacker;

    protected VehicleEvent(Vehicle vehicle, Entity attacker) {
        this.vehicle = vehicle;
        this.attacker = attacker;
    }

    public Vehicle getVehicle() { return vehicle; }
    public Entity getAttacker() { return attacker; }
}
