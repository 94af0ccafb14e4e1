/*
 * Handles the /rfs command. The first argument picks a sub-command, matched without regard to
 * case; no arguments or an unknown word fall through to a general usage line. The info sub-command
 * needs no permission, while reload, forgetPlayer and reloadSigns need the "admin" node for
 * players; the console passes every check. Every path returns true, so Bukkit never prints the
 * command's usage from plugin.yml.
 */
package de.pelmelix.regionforsale.commands;

import de.pelmelix.regionforsale.OutputHandler;
import de.pelmelix.regionforsale.PermissionHandler;
import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.RfsLogger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /rfs (info, reload, reloadSigns, forgetPlayer).
 */
public class CommandExecutorRfs implements CommandExecutor {
	private RegionForSale plugin;
	private OutputHandler logger;

	public CommandExecutorRfs(RegionForSale plugin) {
		this.plugin = plugin;
		this.logger = plugin.getOutputHandler();
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) {

		// Stays null for the console, and is read only on branches where fromConsole is false.
		Player player = null;
		// true unless the sender is a player (i.e. the command comes from the console)
		boolean fromConsole = true;
		if (sender instanceof Player) {
			fromConsole = false;
			player = (Player) sender;
		}

		if (args.length > 0) {

			// info
			if (args[0].equalsIgnoreCase("info")) {
				sender.sendMessage(ChatColor.DARK_PURPLE + "------- "
						+ plugin.getDescription().getName() + " -------");
				
				// The update checker is null when update checks are off; then no update is shown.
				if (plugin.getUpdateChecker() == null || !plugin.getUpdateChecker().pluginOutOfDate()) {
					sender.sendMessage("Version: "
							+ plugin.getDescription().getVersion());
				} else {
					sender.sendMessage("Version: "
							+ ChatColor.RED
							+ plugin.getDescription().getVersion()
							+ " (update available)");
				}
				
				sender.sendMessage("Author: Sam aka Comet");
				// The translator's name is a message under META_AUTHOR, and its line is left out
				// when that message is empty.
				final String translator = logger.getPredifinedMessage("META_AUTHOR");
				if (!translator.isEmpty()) {
					sender.sendMessage("Translation: " + translator);
				}
				return true;
			}

			// reload
			else if (args[0].equalsIgnoreCase("reload")) {
				// Only players are checked here, so the console may always reload.
				if (fromConsole == false && !PermissionHandler.playerHasPermission(player, "admin")) {
					logger.sendPredifinedMessage(player, "NO_PERMISSION");
					
				} else {
					plugin.reload();
					// The console only gets the log line below, while a player also gets the
					// RELOADED message.
					if (!fromConsole) {
						logger.sendPredifinedMessage(player, "RELOADED");
					}
					RfsLogger.info("Reload complete");
				}
				return true;
			}

			// forgetPlayer
			else if (args[0].equalsIgnoreCase("forgetPlayer")) {
				// On refusal checkAdmin has already sent NO_PERMISSION, so returning is enough.
				if (!CommandUtil.checkAdmin(sender))
					return true;

				// Exactly one name is expected: "/rfs forgetPlayer abc" gives args
				// ["forgetPlayer", "abc"], length 2.
				if (args.length == 2) {

					plugin.forgetPlayer(sender, args[1]);
					logger.sendPredifinedMessage(sender, "PLAYER_DATA_REMOVED",
							args[1]);

				} else {
					CommandUtil.printUsage(sender,
							"/rfs forgetPlayer <player-name>");
				}
				return true;

			}
			
			// reloadSigns
			else if (args[0].equalsIgnoreCase("reloadSigns")) {
				if (!CommandUtil.checkAdmin(sender))
					return true;

				// Without a world argument, the signs of every world are reloaded; a single
				// argument is looked up as a world name instead.
				if (args.length == 1) {

					// reload from all worlds
					plugin.getGlobalRegionManager().reloadAllSigns();
					logger.sendPredifinedMessage(sender, "SIGNS_RELOADED");
					
				} else if (args.length == 2) {
					// get world
					org.bukkit.World currentWorld = Bukkit.getWorld(args[1]);
					if (currentWorld != null) {
						// reload from specific world
						plugin.getGlobalRegionManager().getRegionManager(currentWorld).reloadAllSigns();
						logger.sendPredifinedMessage(sender, "WORLD_SIGNS_RELOADED", currentWorld.getName());
					} else {
						logger.sendPredifinedMessage(sender, "WORLD_NOT_FOUND");
					}
					
				} else {
					CommandUtil.printUsage(sender,
							"/rfs reloadSigns [world]");
				}
				return true;
			}

		}

		// Reached for an empty argument list and for any unknown sub-command.
		CommandUtil.printUsage(
				sender,
				"/rfs < info | reload | reloadSigns | forgetPlayer ");
		return true;
	}
}
