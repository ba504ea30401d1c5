package com.example.GroupsAndClaims.util;

import com.example.GroupsAndClaims.GroupsAndClaims;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Player-facing texts from messages.yml, written with '&' colour codes and {@code {name}}
 * placeholders. A key missing from the data folder's copy falls back to the jar's copy.
 */
public final class Messages {
    private final GroupsAndClaims plugin;
    private YamlConfiguration file;
    private YamlConfiguration defaults;

    public Messages(GroupsAndClaims plugin) {
        this.plugin = plugin;
    }

    /** Reads messages.yml again, first copying it out of the jar so an admin can edit it. */
    public void load() {
        File f = new File(plugin.getDataFolder(), "messages.yml");
        if (!f.exists()) plugin.saveResource("messages.yml", false);
        file = YamlConfiguration.loadConfiguration(f);
        // loadConfiguration closes the reader, and with it the jar stream.
        defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(plugin.getResource("messages.yml"), StandardCharsets.UTF_8));
    }

    /** The key's text unformatted, or the key itself when neither copy has it. */
    public String raw(String key) {
        String s = file.getString(key);
        if (s == null) s = defaults.getString(key);
        return s != null ? s : key;
    }

    /**
     * Placeholders come as name, value pairs: ("group", "Farm", "used", 3) turns {group} into Farm
     * and {used} into 3.
     */
    public Component get(String key, Object... placeholders) {
        String s = raw(key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            s = s.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        }
        return Text.legacy(s);
    }

    public void send(CommandSender sender, String key, Object... placeholders) {
        sender.sendMessage(get(key, placeholders));
    }

    /** One message per entry of a list-valued key. */
    public void sendList(CommandSender sender, String key) {
        List<String> lines = file.isList(key) ? file.getStringList(key) : defaults.getStringList(key);
        for (String line : lines) sender.sendMessage(Text.legacy(line));
    }

    /** To every online player and the console. */
    public void broadcast(String key, Object... placeholders) {
        Component message = get(key, placeholders);
        for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(message);
        Bukkit.getConsoleSender().sendMessage(message);
    }
}
