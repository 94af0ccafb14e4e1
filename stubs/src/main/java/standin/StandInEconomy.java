// The economy the stand-in server registers for Vault's Economy: balances by player name (ignoring case), starting
// at 0; a withdrawal that would go below 0 is refused.
package standin;

import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

public class StandInEconomy implements Economy
{
	private final Map<String, Double> balances = new HashMap<>();

	@Override
	public String getName()
	{
		return "StandInEconomy";
	}

	/** Host only ("balance" line). */
	public double getBalance(String playerName)
	{
		return balances.getOrDefault(playerName.toLowerCase(), 0.0);
	}

	/** Host only ("money" line). */
	public void setBalance(String playerName, double amount)
	{
		balances.put(playerName.toLowerCase(), amount);
	}

	@Override
	public boolean has(String playerName, double amount)
	{
		return getBalance(playerName) >= amount;
	}

	@Override
	public EconomyResponse withdrawPlayer(String playerName, double amount)
	{
		if (has(playerName, amount))
			setBalance(playerName, getBalance(playerName) - amount);
		return new EconomyResponse();
	}

	@Override
	public EconomyResponse depositPlayer(String playerName, double amount)
	{
		setBalance(playerName, getBalance(playerName) + amount);
		return new EconomyResponse();
	}
}
