// Stand-in for the Bukkit server API: a boss bar, which tells each viewer when it changes.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
	private final List<Player> players = new ArrayList<>();
	private final BarColor color;
	private String title;
	private double progress = 1.0;

	public BossBar(String title, BarColor color) {
		this.title = title;
		this.color = color;
	}

	public void addPlayer(Player player) {
		players.add(player);
		player.receive("boss bar " + color + ": " + title + " (" + progress + ")");
	}

	public void removeAll() {
		players.forEach(player -> player.receive("boss bar hidden"));
		players.clear();
	}

	public void setTitle(String title) {
		if (title.equals(this.title)) return;
		this.title = title;
		players.forEach(player -> player.receive("boss bar title: " + title));
	}

	/**
	 * This stub takes any value, unlike Bukkit, which throws IllegalArgumentException for progress
	 * below 0 or above 1.
	 */
	public void setProgress(double progress) {
		if (progress == this.progress) return;
		this.progress = progress;
		players.forEach(player -> player.receive("boss bar progress: " + progress));
	}
}
