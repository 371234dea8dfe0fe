// Stand-in for the server API: a command from plugin.yml with its executor and tab completer.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class Command {

    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // With no tab completer this gives an empty list, where Bukkit falls back to matching
        // online player names.
        return tabCompleter != null ? tabCompleter.onTabComplete(sender, this, alias, args) : new ArrayList<>();
    }
}
