/*
 * Static helpers shared by the command executors for permission checks and usage lines; checkAdmin
 * both tests the sender and tells them on refusal, so a caller only has to stop.
 */
package de.pelmelix.regionforsale.commands;

import de.pelmelix.regionforsale.OutputHandler;
import de.pelmelix.regionforsale.PermissionHandler;
import de.pelmelix.regionforsale.RfsLogger;

import org.bukkit.command.CommandSender;

/**
 * Helpers shared by the command executors.
 */
public class CommandUtil {

	// returns false if sender is not allowed
	public static boolean checkAdmin(CommandSender sender) {
		// The console always passes, because playerHasPermission returns true for non-players.
		if (PermissionHandler.playerHasPermission(sender, "admin")) {
			return true;
		} else {
			OutputHandler.getInstance().sendPredifinedMessage(sender, "NO_PERMISSION");
			return false;
		}
	}

	public static boolean printIngameHint() {
		RfsLogger.info("This command can only be used ingame.");
		return true;
	}

	public static void printUsage(CommandSender sender, String usage) {
		sender.sendMessage("Usage: " + usage);
	}
	
	public static void printConsoleUsage(String usage) {
		RfsLogger.info("Console Usage: " + usage);
	}
	
	/**
	 * Players without the admin node see nothing, while the console always gets the line.
	 */
	public static void printAdminUsage(CommandSender sender, String usage) {
		if (PermissionHandler.playerHasPermission(sender, "admin")) {
			sender.sendMessage("Admin Usage: " + usage);
		}
	}
}
