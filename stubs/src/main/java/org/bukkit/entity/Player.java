// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.entity;

import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends Entity, CommandSender, ProjectileSource {
    boolean isOnline();
    void setScoreboard(Scoreboard scoreboard);
    <T> void spawnParticle(Particle particle, Location location, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data);
    /** The name shown in the player list; null restores the plain name. */
    void playerListName(Component name);
    Block getTargetBlockExact(int maxDistance);
    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);
    void setHealth(double health);
}
