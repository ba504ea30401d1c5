// Stand-in for the Paper server: loads plug-ins by their plugin.yml, runs ticks, tasks, events,
// commands, players and worlds. No game engine: what it reports comes from its own state.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/** The running server. Creating one makes it the server that {@link Bukkit} reaches. */
public class StandInServer implements Server, PluginManager, BukkitScheduler, ScoreboardManager {
    private static final Logger LOG = Logger.getLogger("Server");

    private final File folder;
    /** The players who ever joined, by UUID, kept across restarts as on Paper. */
    private final File userCache;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Set<String> opPermissions = new HashSet<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final StandInConsole console = new StandInConsole(this);
    private long currentTick;
    /** Whether what players receive is printed too (the console start turns it on). */
    boolean echo;

    public StandInServer(File folder) {
        this.folder = folder;
        this.userCache = new File(folder, "usercache.yml");
        try {
            if (userCache.isFile()) {
                Map<?, ?> cache = new Yaml().load(Files.readString(userCache.toPath()));
                if (cache != null) {
                    cache.forEach((id, name) -> knownNames.put(UUID.fromString(String.valueOf(id)), String.valueOf(name)));
                }
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not read " + userCache, e);
        }
        createWorld("world", "minecraft:overworld");
        Bukkit.setServer(this);
    }

    // ---------------------------------------------------------------- plug-ins

    /** Loads a plug-in from its jar or classes folder by the plugin.yml in it (not enabled yet). */
    public JavaPlugin loadPlugin(File jarOrFolder) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarOrFolder.toURI().toURL()},
                StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml in " + jarOrFolder);
        Map<?, ?> description;
        try (InputStream in = yml.openStream()) {
            description = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        if (description.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((perm, spec) -> {
                if (spec instanceof Map<?, ?> m && "op".equals(String.valueOf(m.get("default")))) {
                    opPermissions.add(String.valueOf(perm));
                }
            });
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        return addPlugin(plugin, description, loader);
    }

    /** Registers a plug-in object made by the caller (the stand-in maps) under a name. */
    public JavaPlugin addPlugin(JavaPlugin plugin, String name) {
        return addPlugin(plugin, Map.of("name", name), plugin.getClass().getClassLoader());
    }

    private JavaPlugin addPlugin(JavaPlugin plugin, Map<?, ?> description, ClassLoader loader) {
        String name = String.valueOf(description.get("name"));
        plugin.init(this, description, new File(folder, "plugins/" + name), loader);
        plugins.put(name, plugin);
        return plugin;
    }

    /** Enables a loaded plug-in; one whose onEnable throws is disabled again, as on Paper. */
    public void enable(JavaPlugin plugin) {
        LOG.info("Enabling " + plugin.getName());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError e) {
            LOG.log(Level.SEVERE, "Error enabling " + plugin.getName(), e);
            disable(plugin);
        }
    }

    public void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Error disabling " + plugin.getName(), e);
        }
        tasks.removeIf(t -> t.plugin == plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }

    /** Disables every plug-in, the last enabled first. */
    public void stop() {
        List<JavaPlugin> order = new ArrayList<>(plugins.values());
        for (int i = order.size() - 1; i >= 0; i--) disable(order.get(i));
    }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name); }

    public Collection<JavaPlugin> getPlugins() { return plugins.values(); }

    // ---------------------------------------------------------------- events

    private record Handler(Listener listener, Method method, EventHandler spec, Class<?> type, Plugin plugin) {}

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public handler methods are found here; Bukkit also registers non-public handler
        // methods declared in the listener's own class.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, m, spec, m.getParameterTypes()[0], plugin));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.spec.priority()));
    }

    /** Runs the handlers of the event's type and its supertypes, LOWEST to MONITOR. */
    @Override
    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.type.isInstance(event)) continue;
            // As on Paper, teleports have their own handler list and don't reach move handlers.
            if (event instanceof PlayerTeleportEvent && h.type == PlayerMoveEvent.class) continue;
            if (h.spec.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Fires the event and tells whether it went ahead (was not cancelled). */
    public boolean fire(Event event) {
        callEvent(event);
        return !(event instanceof Cancellable c && c.isCancelled());
    }

    /** Fires an explosion event; unless it was cancelled, the blocks left in its list turn to air. */
    public boolean explode(Event blast, List<org.bukkit.block.Block> blockList) {
        if (!fire(blast)) return false;
        blockList.forEach(b -> b.setType(org.bukkit.Material.AIR));
        return true;
    }

    // ---------------------------------------------------------------- scheduler

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin plugin, Runnable body, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
            tasks.add(this);
        }

        @Override public void cancel() { cancelled = true; }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return new Task(plugin, task, 1, -1); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return new Task(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 or below repeats every tick here; Bukkit turns 0 into 1 but makes a
        // negative period a one-off task.
        return new Task(plugin, task, delay, Math.max(1, period));
    }

    /** Advances the server by n ticks, running the tasks that fall due. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            currentTick++;
            for (Task t : new ArrayList<>(tasks)) {
                if (t.cancelled || t.due > currentTick) continue;
                if (t.period < 0) t.cancelled = true; else t.due += t.period;
                try {
                    t.body.run();
                } catch (RuntimeException e) {
                    LOG.log(Level.SEVERE, "Task of " + t.plugin.getName() + " failed", e);
                }
            }
            tasks.removeIf(t -> t.cancelled);
        }
    }

    // ---------------------------------------------------------------- commands

    /** Runs a typed command line ("g create Farm") for a player or the console. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = command(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        // The executor's boolean result is dropped, so nothing is sent when it returns false,
        // where Bukkit sends the command's usage message.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions offered for a partly typed line; a trailing space starts a new word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = (line + (line.endsWith(" ") ? "x" : "")).split(" +");
        if (line.endsWith(" ")) words[words.length - 1] = "";
        PluginCommand command = command(words[0]);
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        for (JavaPlugin p : plugins.values()) {
            PluginCommand c = p.isEnabled() ? p.getCommand(label) : null;
            if (c != null) return c;
        }
        return null;
    }

    boolean hasPermission(CommandSender sender, String permission) {
        // A permission not declared with default op in some plugin.yml is refused to everyone, ops
        // included; Paper treats undeclared permissions as op-only, so ops hold them, and grants
        // default-true permissions to all players.
        return (sender == console || ops.contains(sender.getName())) && opPermissions.contains(permission);
    }

    public void op(String name) { ops.add(name); }

    // ---------------------------------------------------------------- players

    /** A player with this name joins at the spawn of "world" (0.5, 64, 0.5). */
    public StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(this, name, new org.bukkit.Location(worlds.get("world"), 0.5, 64, 0.5));
        online.put(name, player);
        if (!name.equals(knownNames.put(player.getUniqueId(), name))) saveUserCache();
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    private void saveUserCache() {
        Map<String, String> cache = new TreeMap<>();
        knownNames.forEach((id, name) -> cache.put(id.toString(), name));
        try {
            folder.mkdirs();
            Files.writeString(userCache.toPath(), new Yaml().dump(cache));
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not save " + userCache, e);
        }
    }

    public void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        online.remove(player.getName());
    }

    /** The player's chat line: AsyncChatEvent, then each viewer gets the line its renderer makes. */
    public void chat(StandInPlayer player, String text) {
        // The default renderer here writes "name: message"; Paper's default uses the vanilla chat
        // format, shown as "<name> message", and fires the event off the main thread.
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text),
                (source, name, message, viewer) -> name.append(Component.text(": ")).append(message));
        if (!fire(event)) return;
        List<Audience> viewers = new ArrayList<>(online.values());
        viewers.add(console);
        for (Audience viewer : viewers) {
            viewer.sendMessage(event.renderer().render(player, Component.text(player.getName()), event.message(), viewer));
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** As on Paper: the online player of that name in any case, else the shortest name it begins. */
    @Override
    public Player getPlayer(String name) {
        String wanted = name.toLowerCase(Locale.ROOT);
        StandInPlayer found = null;
        for (StandInPlayer p : online.values()) {
            String n = p.getName().toLowerCase(Locale.ROOT);
            if (n.equals(wanted)) return p;
            if (n.startsWith(wanted) && (found == null || n.length() < found.getName().length())) found = p;
        }
        return found;
    }

    public StandInPlayer player(String name) { return online.get(name); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) { return () -> knownNames.get(id); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    @Override
    public StandInConsole getConsoleSender() { return console; }

    // ---------------------------------------------------------------- worlds

    /** Creates a world and fires WorldLoadEvent. */
    public StandInWorld createWorld(String name, String key) {
        StandInWorld world = new StandInWorld(name, NamespacedKey.fromString(key));
        worlds.put(name, world);
        callEvent(new WorldLoadEvent(world));
        return world;
    }

    public StandInWorld world(String name) { return worlds.get(name); }

    @Override
    public World getWorld(NamespacedKey key) {
        return worlds.values().stream().filter(w -> w.getKey().equals(key)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(UUID id) {
        return worlds.values().stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(String name) { return worlds.get(name); }

    @Override
    public List<World> getWorlds() { return List.copyOf(worlds.values()); }

    // ---------------------------------------------------------------- the rest

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public ScoreboardManager getScoreboardManager() { return this; }

    @Override
    public Scoreboard getNewScoreboard() { return new StandInScoreboard(); }
}
