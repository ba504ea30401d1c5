/*
 * Reads config.yml into public fields, using a default for each missing key and clamping numbers
 * into usable ranges. Each load call builds a fresh instance, so a reload swaps in a new object
 * rather than changing the old one, and callers read the fields directly.
 */
package com.example.GroupsAndClaims;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/** Typed, defaulted view of config.yml so the rest of the code never parses YAML. */
public final class Settings {

    // Group power
    public int startingClaims;
    public int claimGrowthPerWeek;
    public int maxLocksPerChunk;
    public long inactivityDays;

    // Naming
    public int minNameLength;
    public int maxNameLength;
    public List<String> nameBlacklist;

    // Homes
    public boolean homesEnabled;
    public int homeWarmupSeconds;
    public int homeCooldownSeconds;

    // Protection flags
    public boolean allowExplosions;
    public boolean allowFireSpread;
    public boolean allowFluidsIn;
    public boolean protectAnimals;
    public boolean protectVillagers;

    // Combat tagging (0 ms = disabled)
    public long pvpTimerMillis;

    // Chat
    public boolean chatFormatEnabled;

    // Live player list (TAB)
    public boolean tabListEnabled;

    // Storage
    public int autosaveSeconds;

    // Web map
    public boolean webMapEnabled;
    public boolean webMapShowZones;
    public double webMapFillOpacity;

    // Border outline
    public int borderSeconds;

    public static Settings load(FileConfiguration c, Logger log) {
        Settings s = new Settings();
        s.startingClaims = Math.max(0, c.getInt("group.starting-claims", 10));
        s.claimGrowthPerWeek = Math.max(0, c.getInt("group.claim-growth-per-week", 2));
        s.maxLocksPerChunk = Math.max(0, c.getInt("group.max-locks-per-chunk", 25));
        s.inactivityDays = Math.max(0, c.getLong("group.inactivity-days", 30));

        s.minNameLength = Math.max(1, c.getInt("group.name.min-length", 3));
        // The maximum is raised to at least the minimum, which is itself at least 1, so min 5 and
        // max 3 becomes a 5..5 range rather than an empty one.
        s.maxNameLength = Math.max(s.minNameLength, c.getInt("group.name.max-length", 20));
        // Entries are stored lowercased with Locale.ROOT so the result does not depend on the
        // server's default locale; a missing key gives an empty list.
        s.nameBlacklist = c.getStringList("group.name.blacklist").stream()
                .map(n -> n.toLowerCase(Locale.ROOT)).toList();

        s.homesEnabled = c.getBoolean("group.home.enabled", true);
        s.homeWarmupSeconds = Math.max(0, c.getInt("group.home.warmup-seconds", 5));
        s.homeCooldownSeconds = Math.max(0, c.getInt("group.home.cooldown-seconds", 60));

        s.allowExplosions = c.getBoolean("claims.allow-explosions", false);
        s.allowFireSpread = c.getBoolean("claims.allow-fire-spread", false);
        s.allowFluidsIn = c.getBoolean("claims.allow-fluids-in", false);
        s.protectAnimals = c.getBoolean("claims.protect-animals", true);
        s.protectVillagers = c.getBoolean("claims.protect-villagers", true);

        long timerSeconds = c.getLong("pvp.timer-duration-seconds", 15);
        // Zero or any negative value turns the timer off as 0 ms; otherwise seconds become
        // milliseconds, so 15 gives 15000.
        s.pvpTimerMillis = timerSeconds <= 0 ? 0 : timerSeconds * 1000L;
        if (s.pvpTimerMillis == 0) {
            log.info("PvP combat timer is DISABLED (timer-duration-seconds = 0)");
        } else {
            log.info("PvP combat timer enabled: " + timerSeconds + " seconds");
        }

        s.chatFormatEnabled = c.getBoolean("chat.format-enabled", true);

        s.tabListEnabled = c.getBoolean("tablist.enabled", true);

        // The 10-second floor means the autosave timer, which multiplies this by 20 ticks, runs at
        // least every 200 ticks and never with a zero period.
        s.autosaveSeconds = Math.max(10, c.getInt("storage.autosave-seconds", 60));

        s.webMapEnabled = c.getBoolean("webmap.enabled", true);
        s.webMapShowZones = c.getBoolean("webmap.show-zones", true);
        // Clamped into 0.0..1.0, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        s.webMapFillOpacity = Math.min(1.0, Math.max(0.0, c.getDouble("webmap.fill-opacity", 0.30)));

        // BorderDisplay counts this down once per second, so the minimum of 1 draws the border
        // once before its task cancels itself.
        s.borderSeconds = Math.max(1, c.getInt("border.duration-seconds", 10));
        return s;
    }
}
