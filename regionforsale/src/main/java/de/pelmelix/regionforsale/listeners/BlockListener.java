package de.pelmelix.regionforsale.listeners;

import de.pelmelix.regionforsale.OutputHandler;
import de.pelmelix.regionforsale.PermissionHandler;
import de.pelmelix.regionforsale.PlayerSessionVars;
import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.RfsLogger;
import de.pelmelix.regionforsale.exceptions.NotASignExeption;
import de.pelmelix.regionforsale.regions.RfsRegionManager;
import de.pelmelix.regionforsale.regions.TradeableRegion;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;

/**
 * The BlockListener takes care of region signs: an admin's newly written sign
 * with the sign-tag waits to be connected to a region (or is connected at once
 * to the region just defined), and a broken region sign is removed from its
 * region.
 */
public class BlockListener implements Listener {
	private RegionForSale plugin;
	private OutputHandler out;

	public BlockListener(RegionForSale plugin) {
		this.plugin = plugin;
		out = plugin.getOutputHandler();
	}

	@EventHandler
	public void onSignChange(SignChangeEvent event) {
		String firstLine = event.getLine(0);
		// The tag counts as written with its colors, or without them in any case.
		if (!(plugin.getSignTag().equals(firstLine) || plugin.getSignTagFix().equalsIgnoreCase(firstLine))) {
			return;
		}
		Player player = event.getPlayer();
		if (!PermissionHandler.playerHasPermission(player, "admin")) {
			// The sign stays as it was written, so it is no region sign.
			out.sendPredifinedMessage(player, "NO_PERMISSION");
			return;
		}
		event.setLine(0, plugin.getSignTag());
		Block block = event.getBlock();
		PlayerSessionVars playerVars = plugin.getPlayerSessionVars(player);
		// After "//region define normal" the next sign belongs to the region just defined.
		if (playerVars.getCurrentAction() == PlayerSessionVars.RfsAction.CONNECT_REGION
				&& playerVars.getFocussedRegion() instanceof TradeableRegion) {
			final TradeableRegion region = (TradeableRegion) playerVars.getFocussedRegion();
			try {
				region.addSign(block);
				out.sendPredifinedMessage(player, "SIGN_CONNECTED", region.getName());
				RfsLogger.info("Player '" + player.getName() + "' connected the sign at '" + block.getX() + " "
						+ block.getY() + " " + block.getZ() + "' in world '" + block.getWorld().getName()
						+ "' with region '" + region.getName() + "'.");
				// The server writes the event's lines onto the sign after all handlers ran, so the
				// region's layout is drawn one tick later.
				plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
					@Override
					public void run() {
						region.updateSigns();
					}
				});
			} catch (NotASignExeption e) {
				out.sendPredifinedMessage(player, "SIGN_DOES_NOT_EXIST");
			}
			playerVars.setCurrentAction(null);
		} else {
			// The next right-click into a region connects the sign (see PlayerListener).
			playerVars.setCurrentSign(block);
			playerVars.setCurrentAction(PlayerSessionVars.RfsAction.CONNECT_SIGN);
			out.sendPredifinedMessage(player, "CLICK_INTO_REGION");
		}
	}

	@EventHandler
	public void onBlockBreak(BlockBreakEvent event) {
		Block block = event.getBlock();
		RfsRegionManager regionManager = plugin.getGlobalRegionManager().getRegionManager(block.getWorld());
		// Only signs connected to a region are of interest.
		if (regionManager.getRegion(block) != null) {
			Player player = event.getPlayer();
			if (PermissionHandler.playerHasPermission(player, "admin")) {
				TradeableRegion region = regionManager.removeSign(block);
				RfsLogger.info("Player '" + player.getName() + "' removed the sign at '" + block.getX() + " "
						+ block.getY() + " " + block.getZ() + "' in world '" + block.getWorld().getName()
						+ "' from region '" + region.getName() + "'.");
			} else {
				event.setCancelled(true);
				out.sendPredifinedMessage(player, "NO_PERMISSION");
			}
		}
	}
}
