// Stand-in for Vault's net.milkbowl.vault.item.ItemInfo: an item (its material) with a sub-type (data value).
package net.milkbowl.vault.item;

import org.bukkit.Material;

public class ItemInfo
{
	private final Material material;
	private final short subTypeId;

	public ItemInfo(Material material, short subTypeId)
	{
		this.material = material;
		this.subTypeId = subTypeId;
	}

	public int getId()
	{
		return material.getId();
	}

	public short getSubTypeId()
	{
		return subTypeId;
	}

	public boolean isBlock()
	{
		return material.isBlock();
	}
}
