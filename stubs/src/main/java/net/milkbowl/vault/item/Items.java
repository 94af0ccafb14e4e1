// Stand-in for Vault's net.milkbowl.vault.item.Items: finds an item by "name" or "id", each optionally followed by
// ":data" (for example "stone", "1", "fence", "wool:14", "35:14"), against org.bukkit.Material.
package net.milkbowl.vault.item;

import java.util.Map;

import org.bukkit.Material;

public class Items
{
	private static final Map<String, Material> ALIASES = Map.of("tallgrass", Material.LONG_GRASS, "planks",
			Material.WOOD, "cobble", Material.COBBLESTONE, "farmland", Material.SOIL, "stonebrick",
			Material.SMOOTH_BRICK);

	/** The item, or null if the name or id is unknown or the data is no number. */
	public static ItemInfo itemByString(String string)
	{
		String[] parts = string.trim().toLowerCase().split(":", -1);
		if (parts.length > 2 || (parts.length == 2 && !parts[1].matches("\\d{1,4}")))
			return null;
		String name = parts[0].replaceAll("[ _-]", "");
		Material material = name.matches("\\d{1,4}") ? Material.getMaterial(Integer.parseInt(name)) : ALIASES.get(name);
		for (Material m : Material.values())
			if (material == null && m.name().replace("_", "").equalsIgnoreCase(name))
				material = m;
		return material == null ? null : new ItemInfo(material, parts.length == 2 ? Short.parseShort(parts[1]) : 0);
	}
}
