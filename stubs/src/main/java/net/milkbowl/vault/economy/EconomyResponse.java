// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse: the outcome of a withdrawal or deposit. The plug-in
// discards it, so it keeps nothing.
package net.milkbowl.vault.economy;

public class EconomyResponse
{
}
