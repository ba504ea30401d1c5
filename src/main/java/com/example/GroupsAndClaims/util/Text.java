/*
 * Maps the sixteen named chat colors to upper-case names and to their legacy single-character
 * codes, and converts between colors, names, code prefixes and Adventure components. The static
 * block fills both tables through add before any method can run, so every lookup sees complete
 * tables.
 */
package com.example.GroupsAndClaims.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** Minecraft named colors and their legacy color codes. */
public final class Text {
    private Text() {}

    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.legacyAmpersand();
    /**
     * Insertion order follows the add calls, so iterating COLORS lists the colors from BLACK
     * through WHITE.
     */
    public static final Map<String, NamedTextColor> COLORS = new LinkedHashMap<>();
    private static final Map<NamedTextColor, Character> CODES = new LinkedHashMap<>();

    static {
        add("BLACK", NamedTextColor.BLACK, '0'); add("DARK_BLUE", NamedTextColor.DARK_BLUE, '1');
        add("DARK_GREEN", NamedTextColor.DARK_GREEN, '2'); add("DARK_AQUA", NamedTextColor.DARK_AQUA, '3');
        add("DARK_RED", NamedTextColor.DARK_RED, '4'); add("DARK_PURPLE", NamedTextColor.DARK_PURPLE, '5');
        add("GOLD", NamedTextColor.GOLD, '6'); add("GRAY", NamedTextColor.GRAY, '7');
        add("DARK_GRAY", NamedTextColor.DARK_GRAY, '8'); add("BLUE", NamedTextColor.BLUE, '9');
        add("GREEN", NamedTextColor.GREEN, 'a'); add("AQUA", NamedTextColor.AQUA, 'b');
        add("RED", NamedTextColor.RED, 'c'); add("LIGHT_PURPLE", NamedTextColor.LIGHT_PURPLE, 'd');
        add("YELLOW", NamedTextColor.YELLOW, 'e'); add("WHITE", NamedTextColor.WHITE, 'f');
    }

    private static void add(String name, NamedTextColor color, char code) {
        COLORS.put(name, color);
        CODES.put(color, code);
    }

    /**
     * Upper-casing with Locale.ROOT makes the match case-insensitive, so "dark_red" finds
     * DARK_RED; null or an unknown name gives null.
     */
    public static NamedTextColor parseColor(String name) {
        return name == null ? null : COLORS.get(name.toUpperCase(Locale.ROOT));
    }

    /**
     * Reverse lookup by a linear scan of COLORS; a color missing from the table falls back to
     * "WHITE".
     */
    public static String colorName(NamedTextColor color) {
        for (Map.Entry<String, NamedTextColor> e : COLORS.entrySet()) {
            if (e.getValue().equals(color)) return e.getKey();
        }
        return "WHITE";
    }

    /**
     * A color missing from CODES falls back to 'f', giving "&f" or "§f", the same WHITE default
     * that colorName uses.
     */
    public static String amp(NamedTextColor color) { return "&" + CODES.getOrDefault(color, 'f'); }
    public static String section(NamedTextColor color) { return "§" + CODES.getOrDefault(color, 'f'); }
    /**
     * Reads text whose formatting uses & codes, such as prefixes built by amp, into a Component.
     */
    public static Component legacy(String ampersandText) { return AMPERSAND.deserialize(ampersandText); }
}
