// Stand-in for the Paper server: the state behind an entity; the entity itself is a proxy that
// implements the API interfaces of its kind, so the plug-in's instanceof tests tell kinds apart.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Allay;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Golem;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.projectiles.ProjectileSource;

public final class StandInEntity implements InvocationHandler {

    /** The entity kinds the plug-in tells apart, with the API types each one is. */
    public enum Kind {
        /**
         * These are broad types: WOLF lists Tameable and Animals, not Paper's Wolf interface.
         */
        ARROW(Projectile.class), WITHER_SKULL(WitherSkull.class), ARMOR_STAND(ArmorStand.class),
        ITEM_FRAME(ItemFrame.class), PAINTING(Hanging.class), MINECART(Vehicle.class),
        WOLF(Tameable.class, Animals.class), COW(Animals.class), SQUID(WaterMob.class), ALLAY(Allay.class),
        IRON_GOLEM(Golem.class), ZOMBIE(Enemy.class), HOGLIN(Enemy.class, Animals.class),
        VILLAGER(AbstractVillager.class), ENDERMAN(Enderman.class), WITHER(Wither.class);

        final Class<?>[] types;

        Kind(Class<?>... types) { this.types = types; }
    }

    private final Kind kind;
    private final UUID id = UUID.randomUUID();
    private final Location location;
    public final List<Entity> passengers = new ArrayList<>();
    /** Who shot a projectile. */
    public ProjectileSource shooter;
    /** The owner of a tamed animal, null when wild. */
    public UUID owner;

    StandInEntity(Kind kind, Location location) {
        this.kind = kind;
        this.location = location;
    }

    /** The state behind an entity spawned by {@link StandInWorld#spawn}. */
    public static StandInEntity of(Entity entity) {
        return (StandInEntity) Proxy.getInvocationHandler(entity);
    }

    /**
     * Only the methods named below answer, and any other API call throws
     * UnsupportedOperationException, where Paper's entities implement them all.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        return switch (method.getName()) {
            case "getUniqueId" -> id;
            case "getLocation" -> location.clone();
            case "getWorld" -> location.getWorld();
            case "getPassengers" -> List.copyOf(passengers);
            case "getShooter" -> shooter;
            case "isTamed" -> owner != null;
            case "getOwnerUniqueId" -> owner;
            // Equality is by proxy identity, while Paper compares entity ids.
            case "equals" -> proxy == args[0];
            case "hashCode" -> id.hashCode();
            case "toString" -> kind + "@" + location;
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }
}
