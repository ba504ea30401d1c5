// Stand-in for the Paper server: the console, which prints what it receives to standard output.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;
    /**
     * Messages are also kept here as plain text, which Paper's console does not do.
     */
    public final List<String> messages = new ArrayList<>();

    StandInConsole(StandInServer server) { this.server = server; }

    @Override
    public void sendMessage(Component message) {
        messages.add(StandInPlayer.plain(message));
        System.out.println("[console] " + StandInPlayer.plain(message));
    }

    @Override public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }
}
