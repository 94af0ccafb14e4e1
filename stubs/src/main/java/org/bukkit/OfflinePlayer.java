// Stand-in for Bukkit's org.bukkit.OfflinePlayer: a player known by name, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer
{
	String getName();

	UUID getUniqueId();

	boolean isOnline();
}
