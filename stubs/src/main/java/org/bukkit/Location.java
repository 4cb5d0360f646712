// Stand-in for the Bukkit server API: a place in the world; the host has no world, so it holds nothing.
package org.bukkit;

public class Location {
}
