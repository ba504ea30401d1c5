// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
