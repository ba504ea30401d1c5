package com.example.GroupsAndClaims.model;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The settings shared by a set of locked blocks.
 *
 * <p>A stored lock maps every one of its positions to the <em>same</em> {@code Lock} instance,
 * which is how connectivity and identity are tracked.
 */
public final class Lock {

    /** The player who placed the lock. */
    private final UUID owner;

    /**
     * The role is mutable and shared by every position of the lock, so changing it affects all
     * those blocks.
     */
    private Role role;

    /** Players allowed through regardless of role. */
    private final Set<UUID> allowed = new HashSet<>();

    public Lock(UUID owner, Role role) {
        this.owner = owner;
        this.role = role;
    }

    public UUID owner() { return owner; }
    public Role role() { return role; }
    public void setRole(Role role) { this.role = role; }
    public Set<UUID> allowed() { return allowed; }

    /** Whether two locks carry identical settings (used to merge adjacent blocks). */
    public boolean sameSettingsAs(Lock other) {
        // This compares content, not identity. The allowed sets match regardless of insertion
        // order.
        return owner.equals(other.owner) && role == other.role && allowed.equals(other.allowed);
    }
}
