// Stand-in for the Bukkit server API: an online player; the host prints all it receives with its
// name. An op holds every permission, any other player none.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final Server server;
	private final String name;
	private final boolean op;

	public Player(Server server, String name, boolean op) {
		this.server = server;
		this.name = name;
		this.op = op;
	}

	public void receive(String what) {
		server.log("[" + name + "] " + what);
	}

	public String getName() {
		return name;
	}

	/** The id an offline-mode server gives the name. */
	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean hasPermission(String permission) {
		return op;
	}

	@Override
	public void sendMessage(String message) {
		receive(message);
	}

	public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
		receive("title: " + title + " | " + subtitle);
	}

	public Location getLocation() {
		return new Location();
	}

	public void playSound(Location location, Sound sound, float volume, float pitch) {
		receive("sound: " + sound);
	}

	public void playSound(Location location, String sound, float volume, float pitch) {
		receive("sound: " + sound);
	}

	public void kickPlayer(String message) {
		receive("kicked: " + message);
		server.quit(name);
	}
}
