/*
 * Holds the plugin's live state: groups keyed by lowercased name, a player-to-group index, a
 * chunk-to-owner claim index, safe and neutral zone sets, pending invites, ally requests and an
 * admin bypass set. The permission queries read these to decide building and lock use. The
 * lifecycle, membership, ally, claim, zone, lock and world methods update the Group objects and
 * the indexes together, then call changed() to mark storage dirty and, for some of them,
 * plugin.claimsChanged with the affected chunks. register and the FromStorage methods fill the
 * same structures during loading without marking anything dirty. checkInactivity sweeps every
 * group to kick, demote, pass on leadership or delete.
 */
package com.example.GroupsAndClaims;

import com.example.GroupsAndClaims.model.AllyPermission;
import com.example.GroupsAndClaims.model.BlockPos;
import com.example.GroupsAndClaims.model.ChunkPos;
import com.example.GroupsAndClaims.model.Group;
import com.example.GroupsAndClaims.model.HomePos;
import com.example.GroupsAndClaims.model.Lock;
import com.example.GroupsAndClaims.model.Role;
import com.example.GroupsAndClaims.util.Players;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** In-memory model of all groups, invites, ally requests and claims. Changes mark storage dirty. */
public final class GroupManager {

    /**
     * Used with matches(), so the whole name must be one or more ASCII letters, digits or
     * underscores, with no spaces or other symbols.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9_]+");
    /**
     * 24 * 60 * 60 * 1000 milliseconds in one day.
     */
    private static final long DAY_MILLIS = 86_400_000L;
    private static final long WEEK_MILLIS = 7L * DAY_MILLIS;

    private final GroupsAndClaims plugin;
    /**
     * Keyed by the name lowercased with Locale.ROOT, so "Foo" and "foo" share one key and lookups
     * ignore case.
     */
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    /**
     * Each player maps to at most one group; create, join, removeFromGroup, delete and register
     * keep this in step with each group's own roster.
     */
    private final Map<UUID, Group> playerGroups = new ConcurrentHashMap<>();
    /**
     * Mirror of every group's claims set, keyed by chunk, so ownership of a chunk is a single map
     * lookup.
     */
    private final Map<ChunkPos, Group> claims = new HashMap<>();
    /** Safe zone chunks: no building. */
    private final Set<ChunkPos> safeZones = new HashSet<>();
    /** Neutral zone chunks: no building. */
    private final Set<ChunkPos> neutralZones = new HashSet<>();
    /**
     * One pending invite per player; a newer invite replaces the older one.
     */
    private final Map<UUID, Group> pendingInvites = new HashMap<>();
    /**
     * Keyed by the group being asked, with the set of groups that asked it; clearAllyRequest and
     * delete drop sets once they become empty.
     */
    private final Map<Group, Set<Group>> allyRequests = new HashMap<>();
    /** Players with full build/lock bypass. */
    private final Set<UUID> bypass = new HashSet<>();

    public GroupManager(GroupsAndClaims plugin) {
        this.plugin = plugin;
    }

    // ---------- Queries ----------

    public Collection<Group> all() {
        // Read-only view over the live map, so it reflects later creates and deletes.
        return Collections.unmodifiableCollection(groups.values());
    }

    public Group byName(String name) {
        // A null name yields null instead of throwing, and the name is lowercased to match how
        // keys are stored.
        return name == null ? null : groups.get(name.toLowerCase(Locale.ROOT));
    }

    public Group of(UUID player) {
        return playerGroups.get(player);
    }

    public Group owner(ChunkPos pos) {
        return claims.get(pos);
    }

    public Map<ChunkPos, Group> claimMap() {
        // Read-only but live, so callers see claims added or removed later.
        return Collections.unmodifiableMap(claims);
    }

    public boolean isSafeZone(ChunkPos pos) {
        return safeZones.contains(pos);
    }

    public boolean isNeutralZone(ChunkPos pos) {
        return neutralZones.contains(pos);
    }

    /** True for both safe and neutral zones — building is blocked there. */
    public boolean isZone(ChunkPos pos) {
        return safeZones.contains(pos) || neutralZones.contains(pos);
    }

    public Set<ChunkPos> safeZones() {
        return Collections.unmodifiableSet(safeZones);
    }

    public Set<ChunkPos> neutralZones() {
        return Collections.unmodifiableSet(neutralZones);
    }

    public Map<UUID, Group> pendingInvites() {
        return Collections.unmodifiableMap(pendingInvites);
    }

    public Map<Group, Set<Group>> allyRequests() {
        return Collections.unmodifiableMap(allyRequests);
    }

    public Lock lockAt(BlockPos pos) {
        // Locks are stored per group, so the lock is looked up in the owner of the block's chunk;
        // null when the chunk is unclaimed or the block has no lock.
        Group owner = claims.get(pos.chunk());
        return owner == null ? null : owner.locks().get(pos);
    }

    // ---------- Claim limit growth ----------

    /** Number of claims a group may hold right now (grows over time). */
    public int maxClaims(Group group) {
        // Whole weeks since creation, floored by integer division and clamped to zero. Example:
        // startingClaims 5, claimGrowthPerWeek 2, group created 15 days ago gives 2 weeks and 5 +
        // 4 = 9 claims.
        long weeks = Math.max(0, (System.currentTimeMillis() - group.creationTime()) / WEEK_MILLIS);
        return plugin.settings().startingClaims + (int) (weeks * plugin.settings().claimGrowthPerWeek);
    }

    /** Epoch millis when the group's next claim slot unlocks. */
    public long nextClaimGrowth(Group group) {
        // Start of the next whole week after creation. Example: created 10 days ago gives weeks =
        // 1, so the result is creation + 14 days, four days from now.
        long weeks = (System.currentTimeMillis() - group.creationTime()) / WEEK_MILLIS;
        return group.creationTime() + (weeks + 1) * WEEK_MILLIS;
    }

    // ---------- Admin bypass ----------

    public boolean isBypassing(UUID uuid) {
        return bypass.contains(uuid);
    }

    /** @return the new bypass state. */
    public boolean toggleBypass(UUID uuid) {
        // remove returns true only when the player was bypassing, so one set call both tests the
        // state and turns it off.
        if (!bypass.remove(uuid)) {
            bypass.add(uuid);
            return true;
        }
        return false;
    }

    public void clearBypass(UUID uuid) {
        bypass.remove(uuid);
    }

    public boolean canBuild(UUID player, ChunkPos pos) {
        // Bypass is checked first, so it overrides zones as well as claims.
        if (bypass.contains(player)) {
            return true;
        }
        // Zones block everyone without bypass, even though no group owns the chunk.
        if (isZone(pos)) {
            return false;
        }
        Group owner = claims.get(pos);
        // Unclaimed chunks outside any zone are open to everyone.
        if (owner == null) {
            return true;
        }
        return hasAccess(player, owner, AllyPermission.BUILD);
    }

    public boolean hasAccess(UUID player, Group owner, AllyPermission permission) {
        if (bypass.contains(player)) {
            return true;
        }
        Group pg = playerGroups.get(player);
        // Groups are compared by identity, so members of the owning group pass whatever their
        // role.
        if (pg == owner) {
            return true;
        }
        // An ally needs both the alliance and the owning group's per-permission toggle for allies.
        return owner.isAlliedWith(pg) && owner.allowsAllies(permission);
    }

    public boolean canUseLock(UUID player, Lock lock, Group owner) {
        // The lock owner and players on its allowed list pass without any role check.
        if (bypass.contains(player) || lock.owner().equals(player) || lock.allowed().contains(player)) {
            return true;
        }
        Role role = owner.roleOf(player);
        // Otherwise the player's role in the owning group must be senior to the role stored on the
        // lock; players outside that group have no role and fail.
        return role != null && role.isSeniorTo(lock.role());
    }

    public boolean canRemoveLock(UUID player, Lock lock, Group owner) {
        // Unlike canUseLock, being on the allowed list does not let a player remove the lock.
        if (bypass.contains(player) || lock.owner().equals(player)) {
            return true;
        }
        Role role = owner.roleOf(player);
        return role != null && role.isSeniorTo(lock.role());
    }

    // ---------- Name validation ----------

    /** @return a message key describing the problem, or null when the name is valid. */
    public String checkName(String name) {
        // Checks run in order and the first failure wins. Example: with a minimum length of 3,
        // "a!" reports too-short, not invalid characters.
        Settings s = plugin.settings();
        if (name.length() < s.minNameLength) {
            return "name.too-short";
        }
        if (name.length() > s.maxNameLength) {
            return "name.too-long";
        }
        if (!NAME_PATTERN.matcher(name).matches()) {
            return "name.invalid-characters";
        }
        // The blacklist lookup uses the lowercased name.
        if (s.nameBlacklist.contains(name.toLowerCase(Locale.ROOT))) {
            return "name.blacklisted";
        }
        return null;
    }

    // ---------- Registration (storage loading) ----------

    public void register(Group group) {
        // Rebuilds every index from a loaded group; entries already stored under the same name,
        // players or chunks are replaced.
        groups.put(group.name().toLowerCase(Locale.ROOT), group);
        for (UUID uuid : group.everyone()) {
            playerGroups.put(uuid, group);
        }
        for (ChunkPos pos : group.claims()) {
            claims.put(pos, group);
        }
    }

    public void addInviteFromStorage(UUID player, Group group) {
        pendingInvites.put(player, group);
    }

    public void addAllyRequestFromStorage(Group target, Group requester) {
        allyRequests.computeIfAbsent(target, k -> new HashSet<>()).add(requester);
    }

    public void addZoneFromStorage(ChunkPos pos, boolean safe) {
        (safe ? safeZones : neutralZones).add(pos);
    }

    // ---------- Group lifecycle ----------

    public Group create(String name, UUID leader) {
        // Creation time and the leader's activity are both set to now, so claim growth and the
        // inactivity clock start here.
        Group group = new Group(name, leader, System.currentTimeMillis());
        group.lastActive().put(leader, System.currentTimeMillis());
        groups.put(name.toLowerCase(Locale.ROOT), group);
        playerGroups.put(leader, group);
        // The leader now belongs to this group, so any invite they held is dropped.
        pendingInvites.remove(leader);
        changed();
        return group;
    }

    public void delete(Group group) {
        // Snapshot of the group's chunks, taken so the same chunks can be passed to claimsChanged
        // once the group is gone.
        List<ChunkPos> removedClaims = new ArrayList<>(group.claims());
        for (ChunkPos pos : removedClaims) {
            claims.remove(pos);
        }
        // Each ally drops its link to this group, and this group's players are taken off the
        // ally's lock allowed lists.
        for (Group ally : new ArrayList<>(group.allies())) {
            ally.allies().remove(group);
            revokeAllyLockAccess(ally, group);
        }
        // Invites pointing at this group are removed by identity.
        pendingInvites.values().removeIf(g -> g == group);
        // Requests sent to this group go first, then requests it sent to others, then any request
        // sets left empty.
        allyRequests.remove(group);
        allyRequests.values().forEach(set -> set.remove(group));
        allyRequests.values().removeIf(Set::isEmpty);
        // Each player returned by everyone() loses their group index entry.
        for (UUID uuid : group.everyone()) {
            playerGroups.remove(uuid);
        }
        groups.remove(group.name().toLowerCase(Locale.ROOT));
        changed();
        plugin.claimsChanged(removedClaims);
    }

    public void rename(Group group, String newName) {
        // The old key must be removed before setName, because the key is derived from the name and
        // would otherwise be left pointing at the group.
        groups.remove(group.name().toLowerCase(Locale.ROOT));
        group.setName(newName);
        groups.put(newName.toLowerCase(Locale.ROOT), group);
        changed();
        // Every chunk the group owns is passed to claimsChanged after a rename.
        plugin.claimsChanged(group.claims());
    }

    // ---------- Invites ----------

    public void invite(UUID player, Group group) {
        pendingInvites.put(player, group);
        changed();
    }

    public boolean uninvite(UUID player, Group group) {
        // Only an invite to this exact group is withdrawn; an invite from another group is left
        // alone and false is returned.
        if (pendingInvites.get(player) != group) {
            return false;
        }
        pendingInvites.remove(player);
        changed();
        return true;
    }

    public Group inviteFor(UUID player) {
        return pendingInvites.get(player);
    }

    // ---------- Membership ----------

    public void join(Group group, UUID player) {
        // Activity is set to now so a new member is not treated as inactive by the next sweep.
        group.members().add(player);
        group.lastActive().put(player, System.currentTimeMillis());
        playerGroups.put(player, group);
        pendingInvites.remove(player);
        changed();
    }

    public void removeFromGroup(Group group, UUID player) {
        // Removing from both role sets covers a member or a moderator, and the player is struck
        // from lock allowed lists in their group and in every allied group.
        group.members().remove(player);
        group.moderators().remove(player);
        group.lastActive().remove(player);
        playerGroups.remove(player);
        removeFromLocks(group, player);
        for (Group ally : group.allies()) {
            removeFromLocks(ally, player);
        }
        changed();
    }

    public void promote(Group group, UUID player) {
        group.members().remove(player);
        group.moderators().add(player);
        // Locks carry their owner's role, so the owner's locks are updated so that role checks in
        // canUseLock and canRemoveLock use the new rank.
        setLockRole(group, player, Role.MODERATOR);
        changed();
    }

    public void demote(Group group, UUID player) {
        group.moderators().remove(player);
        group.members().add(player);
        setLockRole(group, player, Role.MEMBER);
        changed();
    }

    public void transferLeadership(Group group, UUID newLeader) {
        UUID oldLeader = group.leader();
        // The new leader leaves both role sets, and the old leader becomes a plain member whatever
        // rank they held.
        group.members().remove(newLeader);
        group.moderators().remove(newLeader);
        group.setLeader(newLeader);
        group.members().add(oldLeader);
        setLockRole(group, oldLeader, Role.MEMBER);
        setLockRole(group, newLeader, Role.LEADER);
        changed();
    }

    private void setLockRole(Group group, UUID player, Role role) {
        // addLock stores one Lock under several positions, so values() can repeat it; the copy
        // into a set collapses repeats, and setting the same role twice changes nothing anyway.
        for (Lock lock : new HashSet<>(group.locks().values())) {
            if (lock.owner().equals(player)) {
                lock.setRole(role);
            }
        }
    }

    private void removeFromLocks(Group group, UUID player) {
        // Only the allowed sets change, not the lock map, so no copy is needed while iterating.
        for (Lock lock : group.locks().values()) {
            lock.allowed().remove(player);
        }
    }

    // ---------- Allies ----------

    public void requestAlliance(Group from, Group to) {
        // A request is one-way, from the asking group to the asked group; a repeated request
        // leaves the set unchanged but still marks storage dirty.
        allyRequests.computeIfAbsent(to, k -> new HashSet<>()).add(from);
        changed();
    }

    public boolean hasAllyRequest(Group target, Group requester) {
        Set<Group> set = allyRequests.get(target);
        return set != null && set.contains(requester);
    }

    public void clearAllyRequest(Group target, Group requester) {
        Set<Group> set = allyRequests.get(target);
        if (set != null) {
            set.remove(requester);
            if (set.isEmpty()) {
                allyRequests.remove(target);
            }
        }
        // Storage is marked dirty even when there was no request to clear.
        changed();
    }

    public void ally(Group a, Group b) {
        a.allies().add(b);
        b.allies().add(a);
        // Requests are cleared in both directions, since either side may have asked first.
        clearAllyRequest(a, b);
        clearAllyRequest(b, a);
        changed();
        plugin.claimsChanged(a.claims());
        plugin.claimsChanged(b.claims());
    }

    public void unally(Group a, Group b) {
        a.allies().remove(b);
        b.allies().remove(a);
        // Ally-granted lock access is no longer valid once the alliance ends.
        revokeAllyLockAccess(a, b);
        revokeAllyLockAccess(b, a);
        changed();
        plugin.claimsChanged(a.claims());
        plugin.claimsChanged(b.claims());
    }

    private void revokeAllyLockAccess(Group owningGroup, Group formerAlly) {
        // removeAll returns true when it removed anyone, and |= keeps that across all locks. The
        // notice goes only when something was removed, and then to every online player of the
        // former ally.
        Set<UUID> former = formerAlly.everyone();
        boolean any = false;
        for (Lock lock : owningGroup.locks().values()) {
            any |= lock.allowed().removeAll(former);
        }
        if (any) {
            for (UUID uuid : former) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) {
                    plugin.messages().send(p, "ally.lock-access-revoked", "group", owningGroup.name());
                }
            }
        }
    }

    public void setAllyPermission(Group group, AllyPermission permission, boolean allowed) {
        // Adding a permission already present or removing one that is absent changes nothing but
        // still marks storage dirty.
        if (allowed) {
            group.allyPermissions().add(permission);
        } else {
            group.allyPermissions().remove(permission);
        }
        changed();
    }

    // ---------- Claims ----------

    public void claim(Group group, ChunkPos pos) {
        group.claims().add(pos);
        // The chunk is recorded in both the group's set and the index, which must stay in step.
        claims.put(pos, group);
        changed();
        plugin.claimsChanged(List.of(pos));
    }

    public void unclaim(ChunkPos pos) {
        // remove returns the former owner; an unclaimed chunk returns early without marking
        // storage dirty.
        Group group = claims.remove(pos);
        if (group == null) {
            return;
        }
        group.claims().remove(pos);
        // Locks on blocks in the chunk go with it, and the group home is cleared if it was inside
        // the chunk.
        group.locks().keySet().removeIf(b -> b.chunk().equals(pos));
        if (group.home() != null && group.home().chunk().equals(pos)) {
            group.setHome(null);
        }
        changed();
        plugin.claimsChanged(List.of(pos));
    }

    // ---------- Zones ----------

    /**
     * Marks a chunk as a safe or neutral zone.
     * @return false when it already had that status
     */
    public boolean addZone(ChunkPos pos, boolean safe) {
        // Set.add returns false when the chunk already had that status, so nothing is marked
        // dirty. The two sets are separate, so one chunk can appear in both.
        boolean added = (safe ? safeZones : neutralZones).add(pos);
        if (added) {
            changed();
            plugin.claimsChanged(List.of(pos));
        }
        return added;
    }

    public boolean removeZone(ChunkPos pos, boolean safe) {
        boolean removed = (safe ? safeZones : neutralZones).remove(pos);
        if (removed) {
            changed();
            plugin.claimsChanged(List.of(pos));
        }
        return removed;
    }

    // ---------- Home ----------

    public void setHome(Group group, HomePos home) {
        group.setHome(home);
        changed();
    }

    // ---------- Locks ----------

    public void addLock(Group group, Collection<BlockPos> positions, Lock lock) {
        // The same Lock object is stored under every position, which lets removeLock and
        // locksInChunk treat it as one lock.
        for (BlockPos pos : positions) {
            group.locks().put(pos, lock);
        }
        changed();
    }

    public void removeLock(Group group, Lock lock) {
        // Compared by identity, so every position mapped to this lock is removed in one pass.
        group.locks().values().removeIf(l -> l == lock);
        changed();
    }

    public int locksInChunk(Group group, ChunkPos chunk) {
        // Counts lock objects, not positions. Example: three locked blocks in the chunk, two of
        // them sharing one lock, gives 2.
        Set<Lock> distinct = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<BlockPos, Lock> e : group.locks().entrySet()) {
            if (e.getKey().chunk().equals(chunk)) {
                distinct.add(e.getValue());
            }
        }
        return distinct.size();
    }

    // ---------- Activity / inactivity ----------

    public void touch(UUID player) {
        // Players with no group are ignored and nothing is marked dirty.
        Group group = playerGroups.get(player);
        if (group != null) {
            group.lastActive().put(player, System.currentTimeMillis());
            changed();
        }
    }

    public void checkInactivity() {
        // Zero or a negative setting turns the sweep off.
        long days = plugin.settings().inactivityDays;
        if (days <= 0) {
            return;
        }

        // Example: 30 days gives a cutoff of exactly 30 days before now.
        long cutoff = System.currentTimeMillis() - days * DAY_MILLIS;
        List<Group> toDelete = new ArrayList<>();

        // Groups and role sets are copied because removeFromGroup, demote and transferLeadership
        // change them during the loop.
        for (Group group : new ArrayList<>(groups.values())) {
            for (UUID member : new ArrayList<>(group.members())) {
                if (isInactive(group, member, cutoff)) {
                    removeFromGroup(group, member);
                    Player p = Bukkit.getPlayer(member);
                    if (p != null) {
                        plugin.messages().send(p, "inactivity.kicked", "group", group.name());
                    }
                    plugin.getLogger().info("Removed " + member + " from " + group.name() + " (inactive).");
                }
            }
            // Demoted moderators join the members only after the member pass has run, so they are
            // not also kicked in this sweep.
            for (UUID mod : new ArrayList<>(group.moderators())) {
                if (isInactive(group, mod, cutoff)) {
                    demote(group, mod);
                    plugin.getLogger().info("Demoted " + mod + " in " + group.name() + " (inactive).");
                }
            }

            // The leader is checked last, after inactive members and moderators are gone, so only
            // active players can succeed them.
            if (isInactive(group, group.leader(), cutoff)) {
                UUID successor = pickSuccessor(group, cutoff);
                // With no active moderator or member the group is queued for deletion and skips
                // the leadership steps.
                if (successor == null) {
                    toDelete.add(group);
                    continue;
                }
                UUID oldLeader = group.leader();
                transferLeadership(group, successor);
                plugin.getLogger().info("Leadership of " + group.name() + " passed from " + oldLeader + " to "
                        + successor + " (leader inactive).");
                // The notice goes to the online players of the group as it stands after the
                // transfer.
                for (UUID uuid : group.everyone()) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null) {
                        plugin.messages().send(p, "inactivity.new-leader", "group", group.name(),
                                "player", Players.name(successor));
                    }
                }
            }
        }

        // Deletions run after the sweep, so no group is removed while the groups are still being
        // walked.
        for (Group group : toDelete) {
            delete(group);
            plugin.getLogger().info("Deleted group " + group.name() + " (everyone inactive).");
            plugin.messages().broadcast("inactivity.group-deleted", "group", group.name());
        }

        // Storage is marked dirty once at the end, even when the sweep changed nothing.
        changed();
    }

    /** Online players are never inactive; otherwise compare the last activity against the cutoff. */
    private boolean isInactive(Group group, UUID uuid, long cutoff) {
        if (Bukkit.getPlayer(uuid) != null) {
            return false;
        }
        // A player with no recorded activity counts as inactive.
        Long last = group.lastActive().get(uuid);
        return last == null || last < cutoff;
    }

    private UUID pickSuccessor(Group group, long cutoff) {
        // Players with no recorded activity sort as time 0, the lowest.
        Comparator<UUID> byActivity =
                Comparator.comparingLong(u -> group.lastActive().getOrDefault(u, 0L));

        // An active moderator is preferred; among those, the most recent lastActive wins. Members
        // are only considered when no moderator qualifies.
        UUID best = group.moderators().stream()
                .filter(u -> !isInactive(group, u, cutoff))
                .max(byActivity)
                .orElse(null);
        if (best == null) {
            best = group.members().stream()
                    .filter(u -> !isInactive(group, u, cutoff))
                    .max(byActivity)
                    .orElse(null);
        }
        return best;
    }

    // ---------- World management ----------

    /**
     * Re-keys all data from {@code oldToken} to {@code newKey}.
     * @return how many data points were affected
     */
    public int remapWorld(String oldToken, String newKey) {
        // count sums moved claims, lock positions, homes and zone chunks.
        int count = 0;
        Map<ChunkPos, Group> moved = new HashMap<>();

        for (Group group : groups.values()) {
            // Each moved claim leaves both the group set and the index; the new keys are collected
            // in moved and put into the index after every group is done.
            for (ChunkPos pos : new ArrayList<>(group.claims())) {
                if (pos.world().equals(oldToken)) {
                    group.claims().remove(pos);
                    claims.remove(pos);
                    ChunkPos np = pos.withWorld(newKey);
                    group.claims().add(np);
                    moved.put(np, group);
                    count++;
                }
            }
            Map<BlockPos, Lock> lockMoves = new HashMap<>();
            // Matching locks are collected into a side map inside removeIf and added back after
            // it, so the lock map is not changed while it is being iterated.
            group.locks().entrySet().removeIf(e -> {
                if (e.getKey().world().equals(oldToken)) {
                    lockMoves.put(e.getKey().withWorld(newKey), e.getValue());
                    return true;
                }
                return false;
            });
            group.locks().putAll(lockMoves);
            // Counted per position, so a lock stored under two blocks adds 2.
            count += lockMoves.size();

            if (group.home() != null && group.home().world().equals(oldToken)) {
                group.setHome(group.home().withWorld(newKey));
                count++;
            }
        }
        claims.putAll(moved);

        for (Set<ChunkPos> zones : List.of(safeZones, neutralZones)) {
            // toList takes a snapshot so the zone set can be changed safely afterwards.
            List<ChunkPos> zoneMoves = zones.stream().filter(p -> p.world().equals(oldToken)).toList();
            zoneMoves.forEach(zones::remove);
            zoneMoves.forEach(p -> zones.add(p.withWorld(newKey)));
            count += zoneMoves.size();
        }

        if (count > 0) {
            changed();
            // Only the moved claim chunks go to claimsChanged; moved zone chunks are not passed.
            plugin.claimsChanged(moved.keySet());
        }
        return count;
    }

    private void changed() {
        // Storage-loading methods skip this, so loading data does not mark it dirty.
        plugin.storage().markDirty();
    }
}
