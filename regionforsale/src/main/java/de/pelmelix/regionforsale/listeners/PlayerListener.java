package de.pelmelix.regionforsale.listeners;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import de.pelmelix.regionforsale.OutputHandler;
import de.pelmelix.regionforsale.PermissionHandler;
import de.pelmelix.regionforsale.PlayerSessionVars;
import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.RfsLogger;
import de.pelmelix.regionforsale.UpdateChecker;
import de.pelmelix.regionforsale.exceptions.NotASignExeption;
import de.pelmelix.regionforsale.regions.ExistingRegion;
import de.pelmelix.regionforsale.regions.RfsRegionManager;
import de.pelmelix.regionforsale.regions.TradeableRegion;
import de.pelmelix.regionforsale.regions.data.VacatedRegionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.BlockIterator;

/**
 * The PlayerListener listens for player events and performs operations upon
 * these events. PlayerListener is especially responsible for saving and
 * deleting {@link de.pelmelix.regionforsale.PlayerSessionVars}
 * objects.
 */
public class PlayerListener implements Listener {
	private RegionForSale plugin;
	private OutputHandler out;

	public PlayerListener(RegionForSale plugin) {
		this.plugin = plugin;
		out = plugin.getOutputHandler();
	}

	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent event) {
		Action action = event.getAction();
		if (action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR) {
			Player player = event.getPlayer();
			Block block;
			if (action == Action.RIGHT_CLICK_AIR) {
				// We need to calculate the block the player might want to click.
				try {
					// Right-clicking air is treated as clicking the first non-air block within 4
					// blocks of the player's view. If there is none, the click is ignored.
					BlockIterator it = new BlockIterator(player, 4);
					while (true) {
						if (!it.hasNext()) {
							return; // We only care about actively clicking blocks.
						}
						block = it.next();
						if (block.getType() != Material.AIR) {
							break;
						}
					}
				} catch (IllegalStateException e) {
					return; // We only care about actively clicking blocks.
				}
			} else {
				block = event.getClickedBlock();
			}
			World world = block.getWorld();
			RfsRegionManager regionManager = plugin.getGlobalRegionManager()
					.getRegionManager(world); // Current RegionManager of the world.
			// The players information which has been saved before
			PlayerSessionVars playerVars = plugin.getPlayerSessionVars(player);
			// Process: Connect sign to region.
			if (playerVars.getCurrentAction() == PlayerSessionVars.RfsAction.CONNECT_SIGN
					&& (playerVars.getCurrentSign() != null)) {
				event.setCancelled(true); // Tell other plugins not handle it
																	// anymore
				// Finding possible regions...
				ArrayList<ProtectedRegion> possibleRegions = new ArrayList<>();
				for (Iterator<ProtectedRegion> regionsItr = plugin.getWorldGuard()
						.getGlobalRegionManager().get(world)
						.getApplicableRegions(block.getLocation()).iterator(); regionsItr
						.hasNext(); /*nothing */) {
					ProtectedRegion worldGuardRegion = regionsItr.next();
					ExistingRegion region = regionManager.getRegion(worldGuardRegion);
					// Only plain WorldGuard regions and regions that are already tradeable can
					// take a sign. Other managed regions are skipped.
					if (!(region == null || region instanceof TradeableRegion)) {
						continue;
					}
					possibleRegions.add(worldGuardRegion);
				}
				// Processing...
				if (possibleRegions.size() == 1) {
					ProtectedRegion wg_region = possibleRegions.get(0);
					TradeableRegion newRegion = regionManager.addTradeableRegion(wg_region, this,
							player, true, true, true);
					try {
						newRegion.addSign(playerVars.getCurrentSign());
						out.sendPredifinedMessage(player, "SIGN_CONNECTED", newRegion.getName());
						if (newRegion.getSigns().size() > 1) { // Just show if there are more
																									 // than one sign!
							out.sendPredifinedMessage(player, "NOW_X_SIGNS", Integer
									.toString(newRegion.getSigns().size()));
						}
						RfsLogger
								.info("Player '" + player.getName() + "' connected the sign at '"
										+ playerVars.getCurrentSign().getX()
										+ " "
										+ playerVars.getCurrentSign().getY()
										+ " "
										+ playerVars.getCurrentSign().getZ()
										+ "' in world '"
										+ world.getName()
										+ "' with region '" + newRegion.getName() + "'.");
						// Clearing the action and the sign ends the connect mode, so the next
						// click shows region info instead.
						playerVars.setCurrentAction(null);
						playerVars.setCurrentSign(null);
						playerVars.setFocussedRegion(newRegion);
					} catch (NotASignExeption e) { // Unexpected break. Very strange. This
																				 // should never happen.
						out.sendPredifinedMessage(player, "SIGN_DOES_NOT_EXIST");
						// The action is reset so the next click is not treated as another connect
						// attempt.
						playerVars.setCurrentAction(null);
						playerVars.setFocussedRegion(null);
					}
				} else if (possibleRegions.isEmpty()) {
					out.sendPredifinedMessage(player, "NO_REGION_FOUND");
				} else {
					out.sendPredifinedMessage(player, "MULTIPLE_REGIONS_FOUND");
					// Write regions (hardcoded gray)
					StringBuilder regionsStr = new StringBuilder(ChatColor.GRAY.toString());
					for (Iterator<ProtectedRegion> i = possibleRegions.iterator(); i.hasNext();) {
						ProtectedRegion region = i.next();
						regionsStr.append(region.getId());
						if (i.hasNext()) {
							regionsStr.append(", ");
						}
					}
					player.sendMessage(regionsStr.toString());
					out.sendPredifinedMessage(player, "MULTIPLE_REGIONS_HINT");
				}
			} else {
				if (regionManager.getRegion(block) != null) { // Process: Show region
																											// info
					event.setCancelled(true);
					TradeableRegion region = regionManager.getRegion(block);
					out.sendRegionInfo(player, region);
					playerVars.setFocussedRegion(region);
				} else { // Process: Sign without region
					if (plugin.isSign(block)) {
						event.setCancelled(true);
						// This is a sign but it appears to be not connected to a region.
						// So we delete it.
						for (PlayerSessionVars vars : plugin.getAllPlayerSessionVars()
								.values()) { // Don't delete the sign if a player is currently connecting it.
							if (block.equals(vars.getCurrentSign())) {
								return;
							}
						}
						// breakNaturally removes the sign and drops it as an item.
						block.breakNaturally();
						out.sendPredifinedMessage(player, "SIGN_WASNT_CONNECTED");
					}
				}
			}
		}
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		plugin.deletePlayerSessionVars(event.getPlayer());
		RfsLogger
				.log(Level.FINE, "Player " + event.getPlayer().getName()
						+ " left the game - deleted player-vars");
	}

	/**
	 * MONITOR runs after all other handlers. This handler only sends messages and never changes
	 * the event.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		ArrayList<VacatedRegionInfo> vacatedRegions = plugin.getDebtCollector().getVacatedRegions(
				player);
		// Regions seized while the player was away are listed once at join, with their world name.
		if (vacatedRegions.size() != 0) {
			out.sendPredifinedMessage(player, "SEIZED_REGIONS");
			for (VacatedRegionInfo info : vacatedRegions) {
				player.sendMessage("[World " + info.getWorldName() + "]  " + ChatColor.DARK_PURPLE
						+ info.getRegionName());
			}
		}

		// Check for updates
		UpdateChecker updateChecker = plugin.getUpdateChecker();
		// The checker can be null. The notice repeats on every join for as long as the flag is
		// set.
		if (updateChecker != null && updateChecker.pluginOutOfDate()) {
			if (PermissionHandler.playerHasPermission(player, "showupdate")) {
				out.sendPredifinedMessage(player, "UPDATE_AVAILABLE");
				player.sendMessage(ChatColor.GRAY + "http://dev.bukkit.org/server-mods/regionforsale/");
			}
		}
	}
}
