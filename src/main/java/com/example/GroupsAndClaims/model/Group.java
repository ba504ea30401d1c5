/*
 * Holds one group's state: a leader, moderator and member sets, allies, claimed chunks, locks
 * keyed by block position, last-active times, ally permissions, color, home and creation time.
 * Every collection accessor hands out the live field, so callers change the group by mutating what
 * they get back. The role queries check the leader first, then moderators, then members.
 * Membership, moderator and ally sets are concurrent key sets; claims, locks and last-active times
 * are plain hash collections.
 */
package com.example.GroupsAndClaims.model;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.format.NamedTextColor;

/**
 * A single group: its members, claimed land, locked blocks and diplomatic relations.
 */
public final class Group {

    private volatile String name;
    private volatile UUID leader;

    /**
     * Nothing here stops one UUID from sitting in both sets; the role queries resolve such a case
     * as moderator.
     */
    private final Set<UUID> members = ConcurrentHashMap.newKeySet();
    private final Set<UUID> moderators = ConcurrentHashMap.newKeySet();

    /**
     * Group does not override equals or hashCode, so this set and isAlliedWith compare groups by
     * instance, not by name.
     */
    private final Set<Group> allies = ConcurrentHashMap.newKeySet();

    private volatile NamedTextColor color = NamedTextColor.WHITE;

    /** Chunks owned by this group. */
    private final Set<ChunkPos> claims = new HashSet<>();

    /** Blocks locked by this group, by position. */
    private final Map<BlockPos, Lock> locks = new HashMap<>();

    /** Last time each member was seen active. */
    private final Map<UUID, Long> lastActive = new HashMap<>();

    private final EnumSet<AllyPermission> allyPermissions = EnumSet.noneOf(AllyPermission.class);

    private long creationTime;
    private HomePos home;

    public Group(String name, UUID leader, long creationTime) {
        this.name = name;
        this.leader = leader;
        this.creationTime = creationTime;
    }

    public String name() { return name; }
    public void setName(String name) { this.name = name; }
    public UUID leader() { return leader; }
    public void setLeader(UUID leader) { this.leader = leader; }
    public Set<UUID> members() { return members; }
    public Set<UUID> moderators() { return moderators; }
    public Set<Group> allies() { return allies; }
    public NamedTextColor color() { return color; }
    public void setColor(NamedTextColor color) { this.color = color; }
    public Set<ChunkPos> claims() { return claims; }
    public Map<BlockPos, Lock> locks() { return locks; }
    public Map<UUID, Long> lastActive() { return lastActive; }
    public EnumSet<AllyPermission> allyPermissions() { return allyPermissions; }
    public long creationTime() { return creationTime; }
    public void setCreationTime(long creationTime) { this.creationTime = creationTime; }
    public HomePos home() { return home; }
    public void setHome(HomePos home) { this.home = home; }

    /** Leader plus moderators plus members. */
    public Set<UUID> everyone() {
        // Insertion order is leader, then moderators, then members, and the set drops repeats, so
        // the leader always comes first.
        Set<UUID> all = new LinkedHashSet<>();
        all.add(leader);
        all.addAll(moderators);
        all.addAll(members);
        return all;
    }

    public boolean contains(UUID uuid) {
        return leader.equals(uuid) || moderators.contains(uuid) || members.contains(uuid);
    }

    /** The role {@code uuid} holds in this group, or {@code null} if not a member. */
    public Role roleOf(UUID uuid) {
        // The checks run in order of seniority, so a UUID that is also listed as a member still
        // reports its higher role. A null leader would make this throw NullPointerException.
        if (leader.equals(uuid)) return Role.LEADER;
        if (moderators.contains(uuid)) return Role.MODERATOR;
        if (members.contains(uuid)) return Role.MEMBER;
        return null;
    }

    public boolean isLeaderOrModerator(UUID uuid) {
        return leader.equals(uuid) || moderators.contains(uuid);
    }

    public boolean isAlliedWith(Group other) {
        // A null group is never allied, so callers can pass the result of a lookup that found
        // nothing.
        return other != null && allies.contains(other);
    }

    public boolean allowsAllies(AllyPermission permission) {
        return allyPermissions.contains(permission);
    }

    @Override
    public String toString() {
        return "Group[" + name + "]";
    }
}
