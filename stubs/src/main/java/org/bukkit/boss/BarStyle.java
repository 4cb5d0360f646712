// Stand-in for the Bukkit server API: boss bar styles.
package org.bukkit.boss;

public enum BarStyle {
	SOLID
}
