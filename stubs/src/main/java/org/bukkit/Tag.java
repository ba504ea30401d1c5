// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit;

import java.util.EnumSet;

import static org.bukkit.Material.*;

/** A named set of materials. */
public interface Tag<T> {
    /**
     * Each tag here holds only the listed materials, far fewer than Paper's matching tags.
     */
    Tag<Material> DOORS = EnumSet.of(OAK_DOOR, IRON_DOOR)::contains;
    Tag<Material> TRAPDOORS = EnumSet.of(OAK_TRAPDOOR)::contains;
    Tag<Material> FENCE_GATES = EnumSet.of(OAK_FENCE_GATE)::contains;
    Tag<Material> BUTTONS = EnumSet.of(STONE_BUTTON)::contains;
    Tag<Material> ALL_SIGNS = EnumSet.of(OAK_SIGN, OAK_WALL_SIGN, OAK_HANGING_SIGN)::contains;

    boolean isTagged(T item);
}
