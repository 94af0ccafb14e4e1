package de.pelmelix.regionforsale;

import de.pelmelix.regionforsale.api.events.RegionOwnerChangeEvent;
import de.pelmelix.regionforsale.api.events.RegionOwnerChangeEvent.OwnerChangeReason;
import de.pelmelix.regionforsale.rebuilding.Gardener;
import de.pelmelix.regionforsale.regions.RfsRegionManager;
import de.pelmelix.regionforsale.regions.TradeableRegion;
import de.pelmelix.regionforsale.regions.data.VacatedRegionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Runs every "intervals.update" minutes: takes the taxes of bought regions and the rent of rented
 * regions once their withdrawal period has passed, and frees regions whose owner cannot pay or
 * whose lease has expired. The players are told about those regions when they join next.
 */
public class DebtCollector implements Runnable
{

	private RegionForSale plugin;

	/**
	 * Seconds between two withdrawals from the same region (general.yml "intervals.withdrawal",
	 * given in minutes).
	 */
	private long withdrawalPeriod;

	/**
	 * Regions taken from their owners, kept until the owner joins (or is forgotten).
	 */
	private ArrayList<VacatedRegionInfo> vacatedRegions = new ArrayList<VacatedRegionInfo>();


	public DebtCollector(RegionForSale plugin)
	{
		this.plugin = plugin;
	}

	/**
	 * Reads the withdrawal period and, after a server stop, moves the last withdrawal of every
	 * owned region forward by the time the server was offline, so that time is not charged. Runs
	 * after the regions were loaded.
	 */
	public void load()
	{
		int minutes = plugin.getConfigHandler().getGeneralConfigInt("intervals.withdrawal");
		// Like the update-interval, values of 0 or below are raised to 1.
		if (minutes <= 0)
		{
			minutes = 1;
			RfsLogger.log(Level.WARNING, "The withdrawal-interval must not be smaller than 1!");
		}
		withdrawalPeriod = minutes * 60L;

		// 0 if the server was not stopped since the last load (e.g. a reload):
		long lastOnline = plugin.getConfigHandler().getLastOnline();
		if (lastOnline == 0) return;
		long downtime = System.currentTimeMillis() / 1000L - lastOnline;
		for (World world : plugin.getServer().getWorlds())
		{
			RfsRegionManager manager = plugin.getGlobalRegionManager().getRegionManager(world);
			if (manager == null) continue;
			for (TradeableRegion region : manager.getRegions())
				if (region.getOwner() != null && region.getLastWithdrawal() != null)
					region.setLastWithdrawal(region.getLastWithdrawal() + downtime);
		}
		RfsLogger.fine("Moved the last withdrawals forward by the downtime of " + downtime + " seconds.");
	}

	/**
	 * Checks all owned regions of the loaded worlds.
	 */
	@Override
	public void run()
	{
		long now = System.currentTimeMillis() / 1000L;
		for (World world : plugin.getServer().getWorlds())
		{
			RfsRegionManager manager = plugin.getGlobalRegionManager().getRegionManager(world);
			if (manager == null) continue;
			for (TradeableRegion region : manager.getRegions())
			{
				String owner = region.getOwner();
				if (owner == null) continue;

				// An expired lease ends without a further withdrawal:
				if (!region.isBought() && region.getLeaseExpiry() != null && region.getLeaseExpiry() <= now)
				{
					vacate(region, OwnerChangeReason.LEASE_EXPIRED);
					continue;
				}

				Long lastWithdrawal = region.getLastWithdrawal();
				// Without a last withdrawal the period starts now.
				if (lastWithdrawal == null)
				{
					region.setLastWithdrawal(now);
					continue;
				}
				if (now < lastWithdrawal + withdrawalPeriod) continue;

				// Taxes for bought regions, rent for rented ones:
				int amount = region.isBought() ? region.getTaxes() : region.getRent();
				EconomyHandler econ = plugin.getEconomy();
				if (econ.has(owner, amount))
				{
					econ.withdrawPlayer(owner, amount);
					region.setLastWithdrawal(now);
					RfsLogger.fine("World '" + world.getName() + "': Took " + amount + " from player '" + owner
							+ "' for region '" + region.getName() + "'");
				}
				else
					vacate(region, OwnerChangeReason.SEIZED);
			}
		}
	}

	/**
	 * Frees the region like a sale to the server does (without payment), and keeps it for the
	 * owner's join notice.
	 */
	private void vacate(TradeableRegion region, OwnerChangeReason reason)
	{
		String owner = region.getOwner();
		// Built before the reset, because it reads the owner from the region:
		vacatedRegions.add(new VacatedRegionInfo(region));

		region.resetOwnership(null);
		plugin.getEventListenerManager().fire(new RegionOwnerChangeEvent(this, region, owner, null, reason));
		Gardener.runAutoRebuild(region, this);

		RfsLogger.info("World '" + region.getWorld().getName() + "': Region '" + region.getName()
				+ "' was taken from player '" + owner + "' ("
				+ (reason == OwnerChangeReason.SEIZED ? "could not pay" : "lease expired") + ")");
	}

	/**
	 * Returns the regions taken from the given player and forgets them, so they are handed out
	 * only once.
	 */
	public ArrayList<VacatedRegionInfo> getVacatedRegions(Player player)
	{
		return getVacatedRegionsStrings(player.getName());
	}

	/**
	 * Returns the regions taken from the player with the given name and forgets them.
	 */
	public ArrayList<VacatedRegionInfo> getVacatedRegionsStrings(String playerName)
	{
		ArrayList<VacatedRegionInfo> result = new ArrayList<VacatedRegionInfo>();
		Iterator<VacatedRegionInfo> it = vacatedRegions.iterator();
		while (it.hasNext())
		{
			VacatedRegionInfo info = it.next();
			if (info.getPlayerName().equalsIgnoreCase(playerName))
			{
				result.add(info);
				it.remove();
			}
		}
		return result;
	}

	/**
	 * @return The time until taxes or rent are taken from the region next, in words. It is
	 *         negative when the withdrawal is due and waits for the next run.
	 */
	public String nextWithdrawalAsString(TradeableRegion region)
	{
		long now = System.currentTimeMillis() / 1000L;
		Long lastWithdrawal = region.getLastWithdrawal();
		if (lastWithdrawal == null) lastWithdrawal = now;
		return Util.secondsToUserFriendlyString(lastWithdrawal + withdrawalPeriod - now);
	}
}
