package com.example.GroupsAndClaims.model;

import net.kyori.adventure.text.format.NamedTextColor;

/**
 * A player's role within a group. Ordered by seniority: {@code this.ordinal()} greater means
 * more senior.
 */
public enum Role {
    /**
     * Declaration order is the seniority order used by isSeniorTo, and roles are stored via
     * name(). Reordering changes ranks, and renaming stops stored roles from being read.
     */
    MEMBER("G", NamedTextColor.WHITE),
    MODERATOR("M", NamedTextColor.BLUE),
    LEADER("L", NamedTextColor.YELLOW);

    /** Short letter identifying the role. */
    private final String letter;

    /** Display color for the role. */
    private final NamedTextColor color;

    Role(String letter, NamedTextColor color) {
        this.letter = letter;
        this.color = color;
    }

    public String letter() {
        return letter;
    }

    public NamedTextColor color() {
        return color;
    }

    /** Whether this role outranks {@code other}. */
    public boolean isSeniorTo(Role other) {
        // This is strict, so a role is never senior to itself.
        return this.ordinal() > other.ordinal();
    }
}
