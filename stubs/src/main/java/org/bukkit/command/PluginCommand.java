// Stand-in for the Paper API: only the members GroupsAndClaims and the stand-in server use.
package org.bukkit.command;

/** A command declared in a plug-in's plugin.yml. */
public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    /**
     * Null until set here; Bukkit's PluginCommand falls back to its owning plug-in.
     */
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }
}
