// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    /**
     * Final with no setter here, while Paper's chat event lets listeners replace the message.
     */
    private final Component message;
    private ChatRenderer renderer;

    public AsyncChatEvent(Player player, Component message, ChatRenderer renderer) {
        super(player);
        this.message = message;
        this.renderer = renderer;
    }

    public Component message() { return message; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
}
