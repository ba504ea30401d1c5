package com.example.GroupsAndClaims.feature;

import com.example.GroupsAndClaims.GroupManager;
import com.example.GroupsAndClaims.GroupsAndClaims;
import com.example.GroupsAndClaims.model.Group;
import com.example.GroupsAndClaims.model.Role;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Group chat channels and a styled public chat format for group members.
 *
 * Public chat is re-rendered with a prefix showing the group name plus the
 * speaker's role. Group and ally channels are private, routed only to members
 * (and allies for the ally channel) and the console.
 */
public final class ChatManager implements Listener {

    public enum Channel { PUBLIC, GROUP, ALLY }

    private final GroupsAndClaims plugin;
    /**
     * Concurrent map because AsyncChatEvent can run off the main thread while commands and quits
     * change channels.
     */
    private final Map<UUID, Channel> channels = new ConcurrentHashMap<>();

    public ChatManager(GroupsAndClaims plugin) {
        this.plugin = plugin;
    }

    /** The channel a player is currently talking on (PUBLIC = not toggled). */
    public Channel channel(UUID player) {
        return channels.getOrDefault(player, Channel.PUBLIC);
    }

    /**
     * Toggles a channel. Returns the channel the player is on afterwards
     * (PUBLIC means "turned off").
     */
    public Channel toggle(UUID player, Channel channel) {
        // Choosing the current channel again returns to PUBLIC. Choosing a different one switches
        // straight to it, for example GROUP to ALLY.
        Channel now = channel(player) == channel ? Channel.PUBLIC : channel;
        // PUBLIC is stored as a missing entry.
        if (now == Channel.PUBLIC) channels.remove(player);
        else channels.put(player, now);
        return now;
    }

    /** Send a single private-channel message. */
    public void sendTo(Player speaker, Channel channel, Component message) {
        Group group = plugin.groups().of(speaker.getUniqueId());
        // A groupless speaker's message is silently dropped.
        if (group == null) return;
        Component line = channelLine(group, speaker, channel, message);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (canHear(p, group, channel)) p.sendMessage(line);
        }
        // The console always receives private-channel lines.
        Bukkit.getConsoleSender().sendMessage(line);
    }

    /**
     * HIGH priority with ignoreCancelled skips chat that an earlier handler already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player speaker = event.getPlayer();
        GroupManager gm = plugin.groups();
        Group group = gm.of(speaker.getUniqueId());
        Channel channel = channel(speaker.getUniqueId());

        // A private channel only applies if the player is still in a group.
        if (channel != Channel.PUBLIC) {
            if (group != null) {
                // Cancelled so the message is not also broadcast publicly.
                event.setCancelled(true);
                sendTo(speaker, channel, event.message());
                return;
            }
            // A stale channel is cleared and the message goes out as public chat.
            channels.remove(speaker.getUniqueId());
            channel = Channel.PUBLIC;
        }

        if (!plugin.settings().chatFormatEnabled) return;
        // The renderer is called once per viewer, which lets the bracket color differ per viewer.
        event.renderer(publicRenderer());
    }

    // ---- private channel routing ----

    private boolean canHear(Player p, Group group, Channel channel) {
        Group theirs = plugin.groups().of(p.getUniqueId());
        // Group identity is compared by reference, the same way ChatManager compares groups
        // elsewhere.
        if (theirs == group) return true;
        return channel == Channel.ALLY && group.isAlliedWith(theirs);
    }

    private Component channelLine(Group group, Player speaker, Channel channel, Component message) {
        String key = channel == Channel.ALLY ? "chat.ally-format" : "chat.group-format";
        return plugin.messages().get(key, "group", group.name(), "player", speaker.getName())
                .append(message);
    }

    // ---- public-chat prefix: [<group in its color>] [<role letter>] name: message ----
    // The group name and role letter use their own colors. The group bracket color changes
    // per viewer: green = viewer is in the speaker's group, light purple = allied, else white.

    private ChatRenderer publicRenderer() {
        return (source, displayName, message, viewer) -> {
            // The group is read at render time, not when the event fired.
            Group group = plugin.groups().of(source.getUniqueId());
            Component line = Component.empty();
            if (group != null) {
                NamedTextColor bracket = bracketColor(viewer, group);
                Role role = group.roleOf(source.getUniqueId());
                // Falls back to MEMBER when the group has no role recorded for the speaker.
                if (role == null) role = Role.MEMBER;
                line = line
                        .append(Component.text("[", bracket))
                        .append(Component.text(group.name(), group.color()))
                        .append(Component.text("] ", bracket))
                        .append(Component.text("[", NamedTextColor.WHITE))
                        .append(Component.text(role.letter(), role.color()))
                        .append(Component.text("] ", NamedTextColor.WHITE));
            }
            return line.append(displayName)
                    .append(Component.text(": "))
                    .append(message);
        };
    }

    /** Bracket color for a given viewer: green if same group, light purple if allied, else white. */
    private NamedTextColor bracketColor(Audience viewer, Group speakerGroup) {
        // Non-player audiences such as the console always get white.
        if (viewer instanceof Player p) {
            Group theirs = plugin.groups().of(p.getUniqueId());
            if (theirs == null) return NamedTextColor.WHITE;
            if (theirs == speakerGroup) return NamedTextColor.GREEN;
            if (theirs.isAlliedWith(speakerGroup)) return NamedTextColor.LIGHT_PURPLE;
            return NamedTextColor.WHITE;
        }
        return NamedTextColor.WHITE;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The channel choice does not survive a reconnect.
        channels.remove(event.getPlayer().getUniqueId());
    }
}
