package de.pelmelix.regionforsale.listeners;

import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.RfsLogger;
import de.pelmelix.regionforsale.api.EventListenerManager;
import de.pelmelix.regionforsale.api.events.RegionAddRemoveEvent;
import de.pelmelix.regionforsale.api.events.RegionMemberAddRemoveEvent;
import de.pelmelix.regionforsale.regions.ExistingRegion;
import de.pelmelix.regionforsale.regions.ParentRegion;
import de.pelmelix.regionforsale.regions.RfsRegionManager;
import de.pelmelix.regionforsale.regions.TradeableRegion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * The WorldGuardCommandListener keeps the plugin in step with WorldGuard's own
 * region commands: if "region remove" deletes a region that RegionForSale
 * manages, the region (and its signs) is dropped here too; if "region
 * addmember" or "region removemember" (typed, or forwarded by //region)
 * changes the members of a tradeable region, an event is fired for every
 * player added or removed.
 */
public class WorldGuardCommandListener implements Listener {
	/** WorldGuard's sub-commands that remove a region or change its members. */
	private static final List<String> SUB_COMMANDS = Arrays.asList("remove", "delete", "rem", "del", "addmember",
			"addmem", "am", "removemember", "remmember", "removemem", "remmem", "rm");
	private RegionForSale plugin;

	public WorldGuardCommandListener(RegionForSale plugin) {
		this.plugin = plugin;
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
		// Players type the command with a leading slash; without a "-w" flag the player's world
		// is meant.
		handleCommand(event.getMessage().substring(1), event.getPlayer().getWorld());
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onServerCommand(ServerCommandEvent event) {
		// The console has no world, so it has to name one with "-w".
		handleCommand(event.getCommand(), null);
	}

	private void handleCommand(String command, World world) {
		String[] args = command.trim().split("\\s+");
		if (args.length < 3 || !(args[0].equalsIgnoreCase("region") || args[0].equalsIgnoreCase("regions")
				|| args[0].equalsIgnoreCase("rg"))) {
			return;
		}
		if (!SUB_COMMANDS.contains(args[1].toLowerCase())) {
			return;
		}
		// The region's id is the first word after the sub-command that is no flag.
		String id = null;
		for (int i = 2; i < args.length; i++) {
			if (args[i].equals("-w") && i + 1 < args.length) {
				world = plugin.getServer().getWorld(args[++i]);
			} else if (id == null && !args[i].startsWith("-")) {
				id = args[i];
			}
		}
		if (world == null || id == null) {
			return;
		}
		ExistingRegion region = plugin.getGlobalRegionManager().getRegionManager(world).getRegion(id);
		if (region != null) {
			watch(region);
		}
	}

	/**
	 * Looks at the region one tick after a command that WorldGuard runs after this call, so the
	 * plugin's own forwarded member commands fire the member events too.
	 */
	public void watch(final ExistingRegion region) {
		final RfsRegionManager regionManager = region.getRegionManager();
		final Set<String> membersBefore = new HashSet<String>(region.getWorldGuardRegion().getMembers().getPlayers());
		// WorldGuard runs the command after this event, so its outcome is looked at one tick later.
		plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
			@Override
			public void run() {
				checkRegion(regionManager, region, membersBefore);
			}
		});
	}

	private void checkRegion(RfsRegionManager regionManager, ExistingRegion region, Set<String> membersBefore) {
		EventListenerManager listeners = plugin.getEventListenerManager();
		if (regionManager.getWorldGuardRegionManager().getRegion(region.getName()) == null) {
			// WorldGuard removed the region:
			boolean removed;
			if (region instanceof TradeableRegion) {
				removed = regionManager.removeRegion((TradeableRegion) region);
			} else {
				removed = regionManager.removeRegion((ParentRegion) region);
			}
			if (removed) {
				RfsLogger.info("Region '" + region.getName() + "' in world '" + region.getWorld().getName()
						+ "' was removed from WorldGuard, so it was removed from RegionForSale too");
				listeners.fire(new RegionAddRemoveEvent(this, region, false));
			}
		} else if (region instanceof TradeableRegion) {
			TradeableRegion tradeableRegion = (TradeableRegion) region;
			Set<String> membersNow = region.getWorldGuardRegion().getMembers().getPlayers();
			for (String playerName : membersNow) {
				if (!membersBefore.contains(playerName)) {
					listeners.fire(new RegionMemberAddRemoveEvent(this, tradeableRegion, playerName, true));
				}
			}
			for (String playerName : membersBefore) {
				if (!membersNow.contains(playerName)) {
					listeners.fire(new RegionMemberAddRemoveEvent(this, tradeableRegion, playerName, false));
				}
			}
		}
	}
}
