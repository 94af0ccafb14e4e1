// Stand-in for Vault's net.milkbowl.vault.economy.Economy: the economy service, accounts by player name.
package net.milkbowl.vault.economy;

public interface Economy
{
	String getName();

	boolean has(String playerName, double amount);

	EconomyResponse withdrawPlayer(String playerName, double amount);

	EconomyResponse depositPlayer(String playerName, double amount);
}
