// Stand-in for Bukkit's org.bukkit.Bukkit: static access to the one running server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit
{
	private static Server server;

	private Bukkit()
	{
	}

	/** Set by the host when it starts; a later server replaces an earlier one (tests run several). */
	public static void setServer(Server newServer)
	{
		server = newServer;
	}

	public static Server getServer()
	{
		return server;
	}

	public static PluginManager getPluginManager()
	{
		return server.getPluginManager();
	}

	/** The world of that name, ignoring case, or null. */
	public static World getWorld(String name)
	{
		return server.getWorld(name);
	}

	public static boolean dispatchCommand(CommandSender sender, String commandLine)
	{
		return server.dispatchCommand(sender, commandLine);
	}

	public static OfflinePlayer getOfflinePlayer(String name)
	{
		return server.getOfflinePlayer(name);
	}

	public static Player getPlayer(UUID id)
	{
		return server.getPlayer(id);
	}
}
