// Stand-in for Bukkit's org.bukkit.World: a flat world (stone below 60, dirt 60-63, grass at 64, air above) whose
// blocks are kept in a map once touched, so one position always gives the same Block. The host saves the changed
// blocks to <world name>/blocks.yml in the working folder and reads them back when it makes the world again.
package org.bukkit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public class World
{
	private final String name;
	private final Map<Long, Block> blocks = new HashMap<>();

	public World(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Block getBlockAt(int x, int y, int z)
	{
		long key = ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
		return blocks.computeIfAbsent(key, k -> new Block(this, x, y, z, terrain(y)));
	}

	private static Material terrain(int y)
	{
		return y < 60 ? Material.STONE : y < 64 ? Material.DIRT : y == 64 ? Material.GRASS : Material.AIR;
	}

	private File file()
	{
		return new File(name, "blocks.yml");
	}

	/** Host only: writes the blocks that differ from the flat terrain ("x,y,z": type, data, sign lines). */
	public void save() throws IOException
	{
		YamlConfiguration yaml = new YamlConfiguration();
		for (Block block : blocks.values())
		{
			if (block.getType() == terrain(block.getY()) && block.getData() == 0)
				continue;
			String key = block.getX() + "," + block.getY() + "," + block.getZ() + ".";
			yaml.set(key + "type", block.getType().name());
			yaml.set(key + "data", (int) block.getData());
			if (block.getState() instanceof Sign sign)
				yaml.set(key + "lines", List.of(sign.getLine(0), sign.getLine(1), sign.getLine(2),
						sign.getLine(3)));
		}
		yaml.save(file());
	}

	/** Host only: reads the blocks saved before, if any. */
	public void load() throws IOException, InvalidConfigurationException
	{
		YamlConfiguration yaml = new YamlConfiguration();
		try
		{
			yaml.load(file());
		}
		catch (FileNotFoundException e)
		{
			return;
		}
		for (String key : yaml.getKeys(false))
		{
			ConfigurationSection saved = yaml.getConfigurationSection(key);
			String[] xyz = key.split(",");
			Block block = getBlockAt(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
			block.setTypeIdAndData(Material.valueOf(saved.getString("type")).getId(), (byte) saved.getInt("data"), false);
			if (block.getState() instanceof Sign sign)
			{
				for (int i = 0; i < 4; i++)
					sign.setLine(i, saved.getStringList("lines").get(i));
				sign.update();
			}
		}
	}

	/** Where players join: 0.5 65 0.5, standing on the grass. */
	public Location getSpawnLocation()
	{
		return new Location(this, 0.5, 65, 0.5);
	}
}
