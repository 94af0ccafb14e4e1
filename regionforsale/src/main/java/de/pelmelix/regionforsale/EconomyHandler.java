package de.pelmelix.regionforsale;

import net.milkbowl.vault.economy.Economy;

/**
 * Connects the plugin with the economy plugin that Vault provides. Players are addressed by name.
 */
public class EconomyHandler
{

	private Economy economy;


	public EconomyHandler(RegionForSale plugin, Economy economy)
	{
		this.economy = economy;
	}

	/**
	 * Logs the economy plugin that is used.
	 */
	public void load()
	{
		RfsLogger.info("Using economy plugin \"" + economy.getName() + "\" (through Vault)");
	}

	/**
	 * @return true if the player has at least the given amount of money.
	 */
	public boolean has(String playerName, double amount)
	{
		return economy.has(playerName, amount);
	}

	/**
	 * Takes the given amount of money from the player's account.
	 */
	public void withdrawPlayer(String playerName, double amount)
	{
		economy.withdrawPlayer(playerName, amount);
	}

	/**
	 * Puts the given amount of money into the player's account.
	 */
	public void depositPlayer(String playerName, double amount)
	{
		economy.depositPlayer(playerName, amount);
	}
}
