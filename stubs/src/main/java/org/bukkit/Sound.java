// Stand-in for the Bukkit server API: the sound the plug-in's config names.
package org.bukkit;

public enum Sound {
	BLOCK_NOTE_BLOCK_PLING
}
