package com.example.GroupsAndClaims;

import com.example.GroupsAndClaims.command.GroupCommand;
import com.example.GroupsAndClaims.feature.BorderDisplay;
import com.example.GroupsAndClaims.feature.ChatManager;
import com.example.GroupsAndClaims.feature.CombatManager;
import com.example.GroupsAndClaims.feature.HomeManager;
import com.example.GroupsAndClaims.feature.MapDisplay;
import com.example.GroupsAndClaims.feature.TabListManager;
import com.example.GroupsAndClaims.listener.PlayerListener;
import com.example.GroupsAndClaims.listener.ProtectionListener;
import com.example.GroupsAndClaims.model.ChunkPos;
import com.example.GroupsAndClaims.storage.Storage;
import com.example.GroupsAndClaims.util.Messages;
import com.example.GroupsAndClaims.util.Worlds;
import com.example.GroupsAndClaims.webmap.WebMapManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class GroupsAndClaims extends JavaPlugin {

    private Settings settings;
    private Messages messages;
    private GroupManager groups;
    private Storage storage;

    private CombatManager combat;
    private MapDisplay mapDisplay;
    private ChatManager chat;
    private HomeManager homes;
    private BorderDisplay border;
    private WebMapManager webMap;
    private TabListManager tabList;

    private BukkitTask autosaveTask;

    /** Saved claims/locks whose world wasn't loaded when they were read. They are kept
     *  and map to their world automatically if it loads later. */
    private final Set<String> pendingWorldTokens = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = Settings.load(getConfig(), getLogger());
        messages = new Messages(this);
        messages.load();

        groups = new GroupManager(this);
        // Storage calls resolveWorldToken for each saved world while loading, and that reads
        // getConfig() for world-remap, so the config must already be loaded here.
        storage = new Storage(new File(getDataFolder(), "groups.yml"), getLogger(),
                this::resolveWorldToken);
        storage.load(groups);

        // Checked only after storage.load, because loading is what fills pendingWorldTokens.
        if (!pendingWorldTokens.isEmpty()) {
            getLogger().warning(
                    "Some claims/locks refer to worlds that aren't loaded: " + pendingWorldTokens
                            + ". They are kept, and become active automatically if that world loads."
                            + " If a world's ID changed during the 26.1 upgrade, map it in config.yml"
                            + " under world-remap.");
        }

        combat = new CombatManager(this);
        mapDisplay = new MapDisplay(this);
        chat = new ChatManager(this);
        homes = new HomeManager(this);
        border = new BorderDisplay(this);
        webMap = new WebMapManager(this);
        tabList = new TabListManager(this);

        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new ProtectionListener(this), this);
        pm.registerEvents(new PlayerListener(this), this);
        pm.registerEvents(combat, this);
        pm.registerEvents(chat, this);
        pm.registerEvents(homes, this);

        // "g" must be declared in plugin.yml. getCommand returns null otherwise and the next line
        // throws.
        PluginCommand command = getCommand("g");
        GroupCommand executor = new GroupCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        combat.start();
        tabList.start();
        startAutosave();

        // Daily inactivity sweep, first run one minute after startup.
        Bukkit.getScheduler().runTaskTimer(this,
                groups::checkInactivity, 20L * 60, 20L * 60 * 60 * 24);

        // Start the web map on the first tick after startup.
        Bukkit.getScheduler().runTask(this, webMap::start);

        // Refresh the map display for everyone already online.
        for (Player p : Bukkit.getOnlinePlayers()) mapDisplay.update(p, true);
    }

    /**
     * Each field is null-checked because onEnable may have stopped partway. Storage is saved last,
     * after every feature has stopped.
     */
    @Override
    public void onDisable() {
        if (combat != null) combat.stop();
        if (homes != null) homes.cancelAll();
        if (border != null) border.stopAll();
        if (webMap != null) webMap.shutdown();
        if (tabList != null) tabList.stop();
        if (storage != null && groups != null) storage.saveNowAndClose(groups);
    }

    public void reload() {
        reloadConfig();
        settings = Settings.load(getConfig(), getLogger());
        messages.load();
        startAutosave();
        webMap.start();
        tabList.start();
    }

    private void startAutosave() {
        // The previous timer is cancelled so a reload never leaves two autosave loops running.
        if (autosaveTask != null) autosaveTask.cancel();
        // Seconds to ticks at 20 per second: 60 s gives 1200 ticks, and the 10 s floor gives 200.
        long period = settings.autosaveSeconds * 20L;
        autosaveTask = Bukkit.getScheduler().runTaskTimer(this,
                () -> storage.saveAsync(groups), period, period);
    }

    /**
     * Claim/ownership data just changed. Refresh the map display near the affected
     * chunks and queue a web-map update.
     */
    public void claimsChanged(Collection<ChunkPos> changed) {
        // The map display gets its own snapshot, so later changes to the caller's collection don't
        // reach it.
        List<ChunkPos> copy = new ArrayList<>(changed);
        // These fields stay null until onEnable creates them, so calls made before that (for
        // example during load) are ignored.
        if (mapDisplay != null) mapDisplay.refreshNear(copy);
        if (webMap != null) webMap.scheduleUpdate();
    }

    /**
     * Resolves a saved world token (a namespaced key, a bare UUID or a world name)
     * to a live world token, so saved claims track their world. Honors the
     * {@code world-remap} config block by substituting the remap value first.
     *
     * If the world isn't loaded, the raw token is returned so the entry keeps its
     * original key, and is remembered so it can be mapped to the world
     * automatically if it loads later.
     */
    private String resolveWorldToken(String raw) {
        // The remap is looked up by the raw saved token, before the '#' to ':' rewrite.
        String token = raw;
        String remap = getConfig().getString("world-remap." + raw);
        if (remap != null && !remap.isBlank()) token = remap.trim();
        token = token.replace('#', ':'); // tolerate savefile-safe minecraft#overworld

        // A bare UUID (or a remap target given as a UUID).
        try {
            // UUID parsing is tried first, so a token that parses as a UUID is never treated as a
            // world name.
            UUID uuid = UUID.fromString(token);
            World w = Bukkit.getWorld(uuid);
            if (w != null) return Worlds.key(w);
            // The token is remembered after remapping and rewriting, because resolvePendingWorld
            // compares it against the world's UUID string or name.
            pendingWorldTokens.add(token);
            return token;
        } catch (IllegalArgumentException notUuid) {
            // fall through: namespaced key or world name
        }
        // A namespaced key is returned without checking that its world is loaded. It is never
        // added to pendingWorldTokens, so it is never listed in the startup warning.
        if (token.contains(":")) return token; // namespaced key
        World byName = Bukkit.getWorld(token);
        if (byName != null) return Worlds.key(byName);
        pendingWorldTokens.add(token);
        return token;
    }

    /**
     * A world just loaded. Activate any saved entries that were waiting on it by
     * remapping their token to the world's current live key.
     */
    public void resolvePendingWorld(World world) {
        String key = Worlds.key(world);
        // Iterates over a copy because matching tokens are removed inside the loop.
        for (String token : new ArrayList<>(pendingWorldTokens)) {
            if (token.equals(world.getUID().toString()) || token.equals(world.getName())) {
                int n = groups.remapWorld(token, key);
                // The token is dropped even when nothing was remapped (n == 0), so each world load
                // resolves a token at most once.
                pendingWorldTokens.remove(token);
                if (n > 0) {
                    getLogger().info("Activated " + n + " saved entries for world " + key + ".");
                }
            }
        }
    }

    // ---- accessors ----
    public Settings settings() { return settings; }
    public Messages messages() { return messages; }
    public GroupManager groups() { return groups; }
    public Storage storage() { return storage; }
    public CombatManager combat() { return combat; }
    public MapDisplay mapDisplay() { return mapDisplay; }
    public ChatManager chat() { return chat; }
    public HomeManager homes() { return homes; }
    public BorderDisplay border() { return border; }
    public WebMapManager webMap() { return webMap; }
    public TabListManager tabList() { return tabList; }
}
