// Stand-in for the Bukkit server API: a command from plugin.yml with the executor and tab
// completer the plug-in sets on it.
package org.bukkit.command;

import java.util.List;

public class Command {
	private final String name;
	private CommandExecutor executor;
	private TabCompleter tabCompleter;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	public void setTabCompleter(TabCompleter tabCompleter) {
		this.tabCompleter = tabCompleter;
	}

	public boolean execute(CommandSender sender, String label, String[] args) {
		return executor.onCommand(sender, this, label, args);
	}

	public List<String> tabComplete(CommandSender sender, String label, String[] args) {
		return tabCompleter.onTabComplete(sender, this, label, args);
	}
}
