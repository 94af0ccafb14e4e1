// Stand-in for Bukkit's org.bukkit.block.Chest: a chest snapshot with its inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends BlockState
{
	Inventory getInventory();
}
