package de.pelmelix.regionforsale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Checks the permission nodes of this plugin; all of them start with "regionforsale.".
 */
public class PermissionHandler
{

	/**
	 * @param sender
	 *            The player or the console.
	 * @param node
	 *            The node without the "regionforsale." prefix, e.g. "find" or "locate.own".
	 * @return true if the sender is not a player (the console may do everything) or if the
	 *         player has the permission "regionforsale.<node>".
	 */
	public static boolean playerHasPermission(CommandSender sender, String node)
	{
		if (!(sender instanceof Player)) return true;
		return sender.hasPermission("regionforsale." + node);
	}
}
