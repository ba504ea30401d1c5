/*
 * Moves every group, pending invite, ally request and zone between groups.yml and a GroupManager.
 * Loading reads either the list-based format 2 or the older schema with one top-level key per
 * group. In both cases each group is built and registered one at a time, and only then are allies,
 * invites and requests resolved by name, because they may point at groups listed later. Saving
 * first turns the manager's live collections into a sorted YAML string, then writes it to disk on
 * a single background thread. The dirty flag links the two sides: markDirty sets it, a save clears
 * it, and a failed write sets it again.
 */
package com.example.GroupsAndClaims.storage;

import com.example.GroupsAndClaims.GroupManager;
import com.example.GroupsAndClaims.model.AllyPermission;
import com.example.GroupsAndClaims.model.BlockPos;
import com.example.GroupsAndClaims.model.ChunkPos;
import com.example.GroupsAndClaims.model.Group;
import com.example.GroupsAndClaims.model.HomePos;
import com.example.GroupsAndClaims.model.Lock;
import com.example.GroupsAndClaims.model.Role;
import com.example.GroupsAndClaims.util.Text;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads and saves all group data to {@code groups.yml}.
 *
 * <h3>Format (version {@value #FORMAT_VERSION})</h3>
 * <pre>
 * format-version: 2
 * groups:
 *   - name: My Group
 *     leader: 9dd0...            # single UUIDs as plain strings
 *     moderators: [ ... ]
 *     members: [ ... ]
 *     created: 1700000000000     # milliseconds since epoch
 *     color: ...
 *     claims: [ "world#nether:10:-4" ]
 *     allies: [ "Other Group" ]
 *     ally-permissions: [ ... ]
 *     home: ...
 *     last-active: { "9dd0...": 1700000001000 }
 *     locks:
 *       - owner: 9dd0...
 *         role: MEMBER
 *         allowed: [ ... ]
 *         blocks: [ ... ]
 * pending-invites: { "9dd0...": "Other Group" }
 * pending-ally-requests: { "Target": [ "Requester" ] }
 * safe-zones: [ "world#nether:10:-4" ]
 * neutral-zones: [ ... ]
 * </pre>
 *
 * <p>World names use {@code #} instead of {@code :} inside stored positions.
 *
 * <h3>Versioning</h3>
 * A file without {@code format-version}, or with a lower one, is the original schema
 * ({@link #loadLegacy}). It is kept readable so existing data is not lost
 * after an update. When such a file is loaded it is backed up to {@code groups.yml.v1-backup}
 * exactly once and then rewritten as format 2 on the next save.
 *
 * <h3>Threading</h3>
 * Saves are split in two: {@link #serialize} builds the YAML string on the calling thread,
 * and {@link #write} only touches the disk, so asynchronous saves do not block the caller on I/O.
 */
public final class Storage {

    /** The format written by this version of the plugin. */
    public static final int FORMAT_VERSION = 2;

    private final File file;
    private final Logger log;
    /**
     * Passed to ChunkPos.parse, BlockPos.parse and HomePos.parse to turn the stored world part
     * back into a world key.
     */
    private final Function<String, String> worldResolver;

    /** A single daemon thread so saves never overlap. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the JVM alive on its own; saveNowAndClose waits for queued
        // writes before the final save.
        Thread t = new Thread(r, "GroupsAndClaims-save");
        t.setDaemon(true);
        return t;
    });

    /** Set whenever something mutates; cleared when a save is snapshotted. */
    private volatile boolean dirty;

    public Storage(File file, Logger log, Function<String, String> worldResolver) {
        this.file = file;
        this.log = log;
        this.worldResolver = worldResolver;
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    // -- Loading -------------------------------------------------------------------------------

    public void load(GroupManager manager) {
        if (!file.exists()) {
            return; // first run
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // The default of 1 makes a file without format-version count as the old schema; any value
        // of 2 or more takes the format-2 path.
        if (yaml.getInt("format-version", 1) >= FORMAT_VERSION) {
            loadV2(yaml, manager);
            return;
        }
        // A file with no top-level keys is not backed up and not marked dirty, so nothing is
        // rewritten until something changes.
        if (yaml.getKeys(false).isEmpty()) {
            return; // empty file, treat as fresh
        }
        // The backup is made before dirty is set, so the old content is copied before the next
        // save can replace groups.yml.
        backupLegacyFile();
        loadLegacy(yaml, manager);
        dirty = true; // rewrite as format 2 on the next save
        log.info("Converted groups.yml to the new format (old copy saved as groups.yml"
                + LEGACY_BACKUP_SUFFIX + ").");
    }

    private static final String LEGACY_BACKUP_SUFFIX = ".v1-backup";

    private void backupLegacyFile() {
        try {
            Path backup = file.toPath().resolveSibling(file.getName() + LEGACY_BACKUP_SUFFIX);
            // An existing backup is never overwritten, so it keeps the first old-format file seen.
            // A failed copy is only logged and the conversion still goes ahead.
            if (!Files.exists(backup)) {
                Files.copy(file.toPath(), backup);
            }
        } catch (IOException e) {
            log.warning("Could not back up groups.yml before converting it: " + e.getMessage());
        }
    }

    // -- Format v2 ----------------------------------------------------------------------------

    private void loadV2(YamlConfiguration yaml, GroupManager manager) {
        // Ally names are held back until every group is registered, since an ally may come later
        // in the list.
        Map<Group, List<String>> allyNames = new IdentityHashMap<>();

        for (Map<?, ?> raw : yaml.getMapList("groups")) {
            // Each raw map is wrapped in a throwaway section so the typed getters and their
            // defaults can be used on it.
            ConfigurationSection s = new YamlConfiguration().createSection("g", raw);
            Group group = readGroupCommon(s, s.getString("name"), manager);
            if (group == null) continue;

            // One Lock is made per entry and put under every block it lists. This restores the
            // shared instance that serialize groups by. A bad owner or role drops the whole entry;
            // a bad block string drops only that block.
            for (Map<?, ?> lockRaw : s.getMapList("locks")) {
                ConfigurationSection ls = new YamlConfiguration().createSection("l", lockRaw);
                UUID owner = uuid(ls.getString("owner"));
                Role role = role(ls.getString("role"));
                if (owner == null || role == null) continue;
                Lock lock = new Lock(owner, role);
                for (String a : ls.getStringList("allowed")) {
                    UUID u = uuid(a);
                    if (u != null) lock.allowed().add(u);
                }
                for (String b : ls.getStringList("blocks")) {
                    BlockPos pos = BlockPos.parse(b, worldResolver);
                    if (pos != null) group.locks().put(pos, lock);
                }
            }

            allyNames.put(group, s.getStringList("allies"));
            // Registration happens inside the loop, so the manager.owner check in readGroupCommon
            // for the next group runs after this group is registered.
            manager.register(group);
        }
        // Runs only after the loop, when every name in the file can be looked up.
        linkAllies(allyNames, manager);

        // Each key is a player UUID and each value a group name. The invite is dropped if either
        // fails to resolve.
        ConfigurationSection invites = yaml.getConfigurationSection("pending-invites");
        if (invites != null) {
            for (String key : invites.getKeys(false)) {
                UUID u = uuid(key);
                Group g = manager.byName(invites.getString(key));
                if (u != null && g != null) manager.addInviteFromStorage(u, g);
            }
        }
        // Maps a target group name to the names of the groups asking it. An unknown target skips
        // all of its requesters.
        ConfigurationSection requests = yaml.getConfigurationSection("pending-ally-requests");
        if (requests != null) {
            for (String target : requests.getKeys(false)) {
                Group t = manager.byName(target);
                if (t == null) continue;
                for (String requester : requests.getStringList(target)) {
                    Group r = manager.byName(requester);
                    if (r != null) manager.addAllyRequestFromStorage(t, r);
                }
            }
        }

        loadZones(yaml.getStringList("safe-zones"), true, manager);
        loadZones(yaml.getStringList("neutral-zones"), false, manager);
    }

    // -- Format v1 (original schema) -----------------------------------------------------------

    private void loadLegacy(YamlConfiguration yaml, GroupManager manager) {
        // Top-level keys in the old schema that hold shared data, not groups.
        Set<String> reserved = Set.of("pending_invites", "pending_alliance_requests",
                "spawn_safe_zones", "neutral_zones");
        Map<Group, List<String>> allyNames = new IdentityHashMap<>();
        // Maps the key as written in the file to its group, which may have been renamed below.
        // Old-schema allies, invites and requests refer to those keys, so they resolve through
        // this map rather than manager.byName.
        Map<String, Group> byOldName = new HashMap<>();

        for (String key : yaml.getKeys(false)) {
            if (reserved.contains(key)) continue;
            ConfigurationSection s = yaml.getConfigurationSection(key);
            if (s == null || s.getString("leader") == null) {
                // Group names with dots were used as YAML keys and got split; such fragments are
                // not migrated as groups.
                log.warning("Skipped group entry '" + key + "' in groups.yml: it is incomplete "
                        + "(this happens to group names containing a dot in older versions).");
                continue;
            }
            String name = key;
            // Picks the first free numeric suffix. Example: if "Foo" and "Foo_2" are both taken, n
            // rises to 3 and the group becomes "Foo_3".
            if (manager.byName(name) != null) {
                int n = 2;
                while (manager.byName(name + "_" + n) != null) n++;
                String newName = name + "_" + n;
                log.warning("Group '" + key + "' clashes with another group that differs only in "
                        + "capitalization; renamed to '" + newName + "'.");
                name = newName;
            }
            Group group = readGroupCommon(s, name, manager);
            if (group == null) continue;
            // Old locks are plain strings, one per block, unlike the nested maps of format 2.
            readLegacyLocks(s.getStringList("locks"), group);
            allyNames.put(group, s.getStringList("allies"));
            byOldName.put(key, group);
            manager.register(group);
        }
        // Link allies by the *saved* names: they only resolve reliably now that every group exists.
        for (Map.Entry<Group, List<String>> e : allyNames.entrySet()) {
            for (String allyName : e.getValue()) {
                Group ally = byOldName.get(allyName);
                // Self-references are skipped, and only the listing group gains the ally: if A
                // lists B, B is added to A's allies only.
                if (ally != null && ally != e.getKey()) e.getKey().allies().add(ally);
            }
        }

        ConfigurationSection invites = yaml.getConfigurationSection("pending_invites");
        if (invites != null) {
            for (String key : invites.getKeys(false)) {
                UUID u = uuid(key);
                Group g = byOldName.get(invites.getString(key));
                if (u != null && g != null) manager.addInviteFromStorage(u, g);
            }
        }
        ConfigurationSection requests = yaml.getConfigurationSection("pending_alliance_requests");
        if (requests != null) {
            for (String target : requests.getKeys(false)) {
                Group t = byOldName.get(target);
                if (t == null) continue;
                for (String requester : requests.getStringList(target)) {
                    Group r = byOldName.get(requester);
                    if (r != null) manager.addAllyRequestFromStorage(t, r);
                }
            }
        }

        // In the old schema each zone list sits under a "chunks" child of its section.
        loadZones(yaml.getStringList("spawn_safe_zones.chunks"), true, manager);
        loadZones(yaml.getStringList("neutral_zones.chunks"), false, manager);
    }

    /** Reads the parts of a group that formats v1 and v2 share. */
    private Group readGroupCommon(ConfigurationSection s, String name, GroupManager manager) {
        UUID leader = uuid(s.getString("leader"));
        if (name == null || leader == null) {
            log.warning("Skipped a group in groups.yml with no name or leader.");
            return null;
        }
        // Prefers "created", then the old "creationTime", then the load time. Example: a group
        // with only creationTime: 5 gets 5.
        long created = s.getLong("created", s.getLong("creationTime", System.currentTimeMillis()));
        Group group = new Group(name, leader, created);

        // The leader is kept out of both sets. Moderators are read after members and removed from
        // them, so a UUID listed in both ends up only as a moderator.
        for (String m : s.getStringList("members")) {
            UUID u = uuid(m);
            if (u != null && !u.equals(leader)) group.members().add(u);
        }
        for (String m : s.getStringList("moderators")) {
            UUID u = uuid(m);
            if (u != null && !u.equals(leader)) {
                group.members().remove(u);
                group.moderators().add(u);
            }
        }
        // Unparseable claims are skipped silently. A chunk that an already registered group owns
        // stays with that group and is only logged here.
        for (String c : s.getStringList("claims")) {
            ChunkPos pos = ChunkPos.parse(c, worldResolver);
            if (pos == null) continue;
            Group owner = manager.owner(pos);
            if (owner != null) {
                log.warning("Chunk " + c + " was claimed by two groups; keeping it for "
                        + owner.name() + ".");
                continue;
            }
            group.claims().add(pos);
        }
        ConfigurationSection active = s.getConfigurationSection("last-active");
        if (active != null) {
            for (String k : active.getKeys(false)) {
                UUID u = uuid(k);
                if (u != null) group.lastActive().put(u, active.getLong(k));
            }
        }
        // When parseColor returns null, the group keeps its white default.
        NamedTextColor color = Text.parseColor(s.getString("color"));
        if (color != null) group.setColor(color);
        for (String p : s.getStringList("ally-permissions")) {
            AllyPermission perm = AllyPermission.parse(p);
            if (perm != null) group.allyPermissions().add(perm);
        }
        group.setHome(HomePos.parse(s.getString("home"), worldResolver));
        return group;
    }

    /**
     * Reads the legacy lock list. Each block entry was written independently, so one lock spanning
     * several blocks became several entries; {@link Lock#sameSettingsAs merging} reconnects adjacent
     * ones into shared instances as long as the settings match.
     */
    private void readLegacyLocks(List<String> lines, Group group) {
        // Keeps file order; a later line for the same position replaces the earlier one.
        Map<BlockPos, Lock> perBlock = new LinkedHashMap<>();
        for (String line : lines) {
            // Expected fields: the first four make up the position and are rejoined for
            // BlockPos.parse, then owner, then role, then zero or more allowed UUIDs. A line with
            // exactly six fields has no allowed players.
            String[] p = line.split(":");
            if (p.length < 6) continue;
            BlockPos pos = BlockPos.parse(p[0] + ":" + p[1] + ":" + p[2] + ":" + p[3], worldResolver);
            UUID owner = uuid(p[4]);
            Role role = role(p[5]);
            if (pos == null || owner == null || role == null) continue;
            Lock lock = new Lock(owner, role);
            for (int i = 6; i < p.length; i++) {
                UUID u = uuid(p[i]);
                if (u != null) lock.allowed().add(u);
            }
            perBlock.put(pos, lock);
        }

        // Each position, in file order, keeps the Lock it already has or takes its own. It then
        // passes that instance to every neighbour that is still unassigned and has equal settings.
        // Example: blocks A, B, C in a row listed in that order end up as one instance, because A
        // gives its lock to B, then B gives it to C.
        for (BlockPos pos : perBlock.keySet()) {
            Lock mine = group.locks().get(pos);
            if (mine == null) {
                mine = perBlock.get(pos);
                group.locks().put(pos, mine);
            }
            for (BlockPos other : perBlock.keySet()) {
                // Compares against the neighbour's own parsed settings (owner, role, allowed set),
                // not against what it may already have been given.
                if (other.isAdjacentTo(pos) && !group.locks().containsKey(other)
                        && perBlock.get(other).sameSettingsAs(mine)) {
                    group.locks().put(other, mine);
                }
            }
        }
    }

    /**
     * Unknown names and a group naming itself are skipped, and each link is added on the listing
     * group's side only.
     */
    private void linkAllies(Map<Group, List<String>> allyNames, GroupManager manager) {
        for (Map.Entry<Group, List<String>> e : allyNames.entrySet()) {
            for (String allyName : e.getValue()) {
                Group ally = manager.byName(allyName);
                if (ally != null && ally != e.getKey()) e.getKey().allies().add(ally);
            }
        }
    }

    /**
     * Malformed entries are dropped without a warning.
     */
    private void loadZones(List<String> entries, boolean safe, GroupManager manager) {
        for (String s : entries) {
            ChunkPos pos = ChunkPos.parse(s, worldResolver);
            if (pos != null) manager.addZoneFromStorage(pos, safe);
        }
    }

    // -- Saving --------------------------------------------------------------------------------

    /**
     * Snapshots the current state and writes it on a background thread if anything changed.
     */
    public void saveAsync(GroupManager manager) {
        // The flag is cleared before the snapshot, so a mutation made while serialize runs marks
        // the data dirty again for the next call.
        if (!dirty) return;
        dirty = false;
        String data = serialize(manager);
        // The single-thread executor runs writes in the order they are submitted, so an older
        // snapshot cannot land after a newer one.
        writer.execute(() -> write(data));
    }

    /** Stops the background writer and then writes synchronously. */
    public void saveNowAndClose(GroupManager manager) {
        // shutdown still lets queued writes run; the wait is capped at 10 seconds, and an
        // interrupt is re-flagged rather than swallowed.
        writer.shutdown();
        try {
            writer.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The final write happens even when nothing is dirty, so the file matches the state at
        // close.
        dirty = false;
        write(serialize(manager));
    }

    /** Builds the full file content from the live collections. */
    public String serialize(GroupManager manager) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "GroupsAndClaims data. Edit only while the server is stopped.",
                "World names use '#' in place of ':' (minecraft#overworld = minecraft:overworld)."));
        yaml.set("format-version", FORMAT_VERSION);

        List<Map<String, Object>> groupList = new ArrayList<>();
        for (Group g : manager.all()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", g.name());
            m.put("leader", g.leader().toString());
            // Sets are sorted into lists so the same data always gives the same text.
            m.put("moderators", g.moderators().stream().map(UUID::toString).sorted()
                    .collect(Collectors.toCollection(ArrayList::new)));
            m.put("members", g.members().stream().map(UUID::toString).sorted()
                    .collect(Collectors.toCollection(ArrayList::new)));
            m.put("created", g.creationTime());
            m.put("color", Text.colorName(g.color()));
            m.put("claims", g.claims().stream().map(ChunkPos::serialize).sorted()
                    .collect(Collectors.toCollection(ArrayList::new)));
            m.put("allies", g.allies().stream().map(Group::name).sorted()
                    .collect(Collectors.toCollection(ArrayList::new)));
            // Not sorted, but an EnumSet iterates in declaration order, so the output is stable
            // anyway.
            m.put("ally-permissions", g.allyPermissions().stream().map(AllyPermission::id)
                    .collect(Collectors.toCollection(ArrayList::new)));
            if (g.home() != null) m.put("home", g.home().serialize());

            // Sorted so re-saving an unchanged group produces a byte-identical file.
            Map<String, Object> active = new LinkedHashMap<>();
            // TreeMap orders by UUID's own compareTo, which is not the order of the UUID strings.
            new TreeMap<>(g.lastActive()).forEach((u, t) -> active.put(u.toString(), t));
            m.put("last-active", active);

            // Group blocks that share one Lock instance into a single entry.
            Map<Lock, List<String>> byLock = new IdentityHashMap<>();
            g.locks().forEach((pos, lock) ->
                    byLock.computeIfAbsent(lock, k -> new ArrayList<>()).add(pos.serialize()));
            List<Map<String, Object>> locks = new ArrayList<>();
            byLock.forEach((lock, blocks) -> {
                // A null comparator sorts the position strings in natural order.
                blocks.sort(null);
                Map<String, Object> lm = new LinkedHashMap<>();
                lm.put("owner", lock.owner().toString());
                lm.put("role", lock.role().name());
                lm.put("allowed", lock.allowed().stream().map(UUID::toString).sorted()
                        .collect(Collectors.toCollection(ArrayList::new)));
                lm.put("blocks", blocks);
                locks.add(lm);
            });
            // Each list has at least one block, so get(0) is always safe here; locks are ordered
            // by their smallest block string.
            locks.sort((x, y) -> String.valueOf(((List<?>) x.get("blocks")).get(0))
                    .compareTo(String.valueOf(((List<?>) y.get("blocks")).get(0))));
            m.put("locks", locks);
            groupList.add(m);
        }
        // Deterministic order.
        groupList.sort((a, b) -> String.valueOf(a.get("name"))
                .compareToIgnoreCase(String.valueOf(b.get("name"))));
        // Groups are ordered by name without regard to case before this point.
        yaml.set("groups", groupList);

        Map<String, Object> invites = new LinkedHashMap<>();
        // Stored by group name and resolved with manager.byName when loaded again.
        manager.pendingInvites().forEach((u, g) -> invites.put(u.toString(), g.name()));
        yaml.createSection("pending-invites", invites);

        Map<String, Object> requests = new LinkedHashMap<>();
        // Each target's requesters become a sorted name list.
        manager.allyRequests().forEach((target, from) -> requests.put(target.name(),
                from.stream().map(Group::name).sorted()
                        .collect(Collectors.toCollection(ArrayList::new))));
        yaml.createSection("pending-ally-requests", requests);

        // Zones use the same chunk form as claims.
        yaml.set("safe-zones", manager.safeZones().stream().map(ChunkPos::serialize).sorted()
                .collect(Collectors.toCollection(ArrayList::new)));
        yaml.set("neutral-zones", manager.neutralZones().stream().map(ChunkPos::serialize).sorted()
                .collect(Collectors.toCollection(ArrayList::new)));

        return yaml.saveToString();
    }

    /** Writes via a temp file + rename so a crash mid-save cannot truncate the file. */
    private void write(String data) {
        try {
            // Parent directories are created first so the first save works even when the data
            // folder does not exist yet.
            Files.createDirectories(file.toPath().getParent());
            // The temp file sits next to the target so the move is a rename within one directory.
            Path tmp = file.toPath().resolveSibling(file.getName() + ".tmp");
            Files.writeString(tmp, data, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Falls back to a plain replace when the file system cannot move atomically.
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Setting dirty makes the next saveAsync try again, even if nothing else changed.
            dirty = true; // retry on the next save
            log.severe("Failed to save groups.yml: " + e.getMessage());
        }
    }

    /**
     * Null or malformed input gives null, and callers skip that entry.
     */
    private static UUID uuid(String s) {
        if (s == null) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Role role(String s) {
        if (s == null) return null;
        try {
            // Upper-casing with Locale.ROOT lets "member" match MEMBER under any default locale.
            return Role.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
