// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {}

    /** Adds every original that starts with token, ignoring case, to out. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token,
            Iterable<String> originals, T out) {
        // Null arguments throw NullPointerException, where Paper throws IllegalArgumentException.
        for (String s : originals) {
            if (s.regionMatches(true, 0, token, 0, token.length())) out.add(s);
        }
        return out;
    }
}
