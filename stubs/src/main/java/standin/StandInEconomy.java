// The economy the stand-in server registers for Vault's Economy: balances by player name (ignoring case), starting
// at 0; a withdrawal that would go below 0, or a negative amount, fails.
package standin;

import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

public class StandInEconomy implements Economy
{
	private final Map<String, Double> balances = new HashMap<>();

	@Override
	public String getName()
	{
		return "StandInEconomy";
	}

	@Override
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
		if (amount < 0)
			return new EconomyResponse(0, getBalance(playerName), ResponseType.FAILURE, "amount below 0");
		if (!has(playerName, amount))
			return new EconomyResponse(0, getBalance(playerName), ResponseType.FAILURE, "not enough money");
		setBalance(playerName, getBalance(playerName) - amount);
		return new EconomyResponse(amount, getBalance(playerName), ResponseType.SUCCESS, null);
	}

	@Override
	public EconomyResponse depositPlayer(String playerName, double amount)
	{
		if (amount < 0)
			return new EconomyResponse(0, getBalance(playerName), ResponseType.FAILURE, "amount below 0");
		setBalance(playerName, getBalance(playerName) + amount);
		return new EconomyResponse(amount, getBalance(playerName), ResponseType.SUCCESS, null);
	}
}
