// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, PHYSICAL }
