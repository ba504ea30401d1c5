// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK, PHYSICAL }
