// Stand-in for Bukkit's org.bukkit.Server: the members the plug-in and the stand-ins call; standin.StandInServer implements it.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server
{
	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	ServicesManager getServicesManager();

	/** The world of that name, ignoring case, or null. */
	World getWorld(String name);

	List<World> getWorlds();

	/** The online player of that name (ignoring case), else the online player whose name starts with it, or null. */
	Player getPlayer(String name);

	/** The online player with that id, or null. */
	Player getPlayer(UUID id);

	/** Never null: a player the server has never seen is made up from the name. */
	OfflinePlayer getOfflinePlayer(String name);

	/** The command registered under that name or alias, or null. */
	PluginCommand getPluginCommand(String name);

	/** Runs a command line (without the leading slash); false if no such command exists. */
	boolean dispatchCommand(CommandSender sender, String commandLine);

	boolean getOnlineMode();
}
