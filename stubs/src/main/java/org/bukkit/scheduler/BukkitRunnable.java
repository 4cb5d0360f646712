// Stand-in for the Bukkit server API: a task the host's scheduler runs by ticks.
package org.bukkit.scheduler;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
	private Server server;

	public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
		server = plugin.getServer();
		server.schedule(this, delay, period);
	}

	public void cancel() {
		if (server != null) server.cancel(this);
	}
}
