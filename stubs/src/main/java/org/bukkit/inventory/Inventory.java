// Stand-in for Bukkit's org.bukkit.inventory.Inventory: only clearing is used.
package org.bukkit.inventory;

public interface Inventory
{
	void clear();
}
