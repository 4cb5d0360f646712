// Stand-in for the Bukkit server API: static access to the one running host.
package org.bukkit;

import java.util.Collection;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Bukkit {
	private static Server server;

	private Bukkit() {
	}

	static void setServer(Server running) {
		server = running;
	}

	public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
		return new BossBar(title, color);
	}

	public static Collection<Player> getOnlinePlayers() {
		return server.getOnlinePlayers();
	}

	public static CommandSender getConsoleSender() {
		return server.getConsoleSender();
	}

	/** Runs the line as if the sender typed it; only the console may use the host's own lines. */
	public static boolean dispatchCommand(CommandSender sender, String commandLine) {
		if (sender == server.getConsoleSender()) {
			server.console(commandLine);
		} else {
			server.console("as " + ((Player) sender).getName() + " " + commandLine);
		}
		return true;
	}

	public static int broadcastMessage(String message) {
		Collection<Player> players = getOnlinePlayers();
		players.forEach(player -> player.sendMessage(message));
		server.getConsoleSender().sendMessage(message);
		return players.size();
	}
}
