// Stand-in for WorldGuard's com.sk89q.worldguard.protection.managers.RegionManager: the regions of one world, kept in
// id order and stored in plugins/WorldGuard/worlds/<world>/regions.yml (read by load(), written by save()).
package com.sk89q.worldguard.protection.managers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class RegionManager
{
	private final World world;
	private final File file;
	private final Map<String, ProtectedRegion> regions = new TreeMap<>();

	public RegionManager(World world, File file)
	{
		this.world = world;
		this.file = file;
	}

	/** The region with that id (ignoring case), or null. */
	public ProtectedRegion getRegion(String id)
	{
		return regions.get(id.toLowerCase());
	}

	/** Adds the region, replacing one of the same id. */
	public void addRegion(ProtectedRegion region)
	{
		regions.put(region.getId(), region);
	}

	public void removeRegion(String id)
	{
		regions.remove(id.toLowerCase());
	}

	/** The regions that contain the block at the location. */
	public ApplicableRegionSet getApplicableRegions(Location location)
	{
		List<ProtectedRegion> result = new ArrayList<>();
		for (ProtectedRegion region : regions.values())
			if (region.contains(location.getBlockX(), location.getBlockY(), location.getBlockZ()))
				result.add(region);
		return new ApplicableRegionSet(result);
	}

	/** The regions whose boxes overlap the given region's box (the region itself included). */
	public ApplicableRegionSet getApplicableRegions(ProtectedRegion other)
	{
		BlockVector min = other.getMinimumPoint(), max = other.getMaximumPoint();
		List<ProtectedRegion> result = new ArrayList<>();
		for (ProtectedRegion region : regions.values())
			if (region.getMinimumPoint().getBlockX() <= max.getBlockX()
					&& region.getMaximumPoint().getBlockX() >= min.getBlockX()
					&& region.getMinimumPoint().getBlockY() <= max.getBlockY()
					&& region.getMaximumPoint().getBlockY() >= min.getBlockY()
					&& region.getMinimumPoint().getBlockZ() <= max.getBlockZ()
					&& region.getMaximumPoint().getBlockZ() >= min.getBlockZ())
				result.add(region);
		return new ApplicableRegionSet(result);
	}

	/** Reads the regions file (none if it does not exist yet). */
	public void load() throws StorageException
	{
		YamlConfiguration yaml = new YamlConfiguration();
		try
		{
			yaml.load(file);
		}
		catch (FileNotFoundException e)
		{
			return;
		}
		catch (IOException | InvalidConfigurationException e)
		{
			throw new StorageException("Cannot read " + file, e);
		}
		// Any regions already held are kept and those in the file are added over them, since
		// nothing is cleared first; WorldGuard's load() instead replaces the manager's regions
		// with the ones read from storage.
		ConfigurationSection all = yaml.getConfigurationSection("regions");
		if (all == null)
			return;
		for (String id : all.getKeys(false))
		{
			ConfigurationSection s = all.getConfigurationSection(id);
			ProtectedRegion region = new ProtectedCuboidRegion(id, point(s, "min"), point(s, "max"));
			region.setPriority(s.getInt("priority"));
			region.setOwners(domain(s, "owners"));
			region.setMembers(domain(s, "members"));
			// Each flag is stored under its name as plain text, or as a Location in this manager's
			// world for "teleport"; WorldGuard keys a region's flags by Flag objects instead.
			ConfigurationSection flags = s.getConfigurationSection("flags");
			if (flags != null)
				for (String flag : flags.getKeys(false))
					region.getFlags().put(flag, flag.equals("teleport") ? new Location(world,
							flags.getDouble("teleport.x"), flags.getDouble("teleport.y"), flags.getDouble("teleport.z"),
							(float) flags.getDouble("teleport.yaw"), (float) flags.getDouble("teleport.pitch"))
							: flags.getString(flag));
			addRegion(region);
		}
	}

	private static BlockVector point(ConfigurationSection s, String key)
	{
		return new BlockVector(s.getInt(key + ".x"), s.getInt(key + ".y"), s.getInt(key + ".z"));
	}

	private static DefaultDomain domain(ConfigurationSection s, String key)
	{
		DefaultDomain domain = new DefaultDomain();
		for (String name : s.getStringList(key + ".players"))
			domain.addPlayer(name);
		for (String id : s.getStringList(key + ".unique-ids"))
			domain.addPlayer(UUID.fromString(id));
		return domain;
	}

	/** Writes all regions to the regions file. */
	public void save() throws StorageException
	{
		YamlConfiguration yaml = new YamlConfiguration();
		for (ProtectedRegion region : regions.values())
		{
			String path = "regions." + region.getId() + ".";
			for (String key : new String[] { "min", "max" })
			{
				BlockVector v = key.equals("min") ? region.getMinimumPoint() : region.getMaximumPoint();
				yaml.set(path + key + ".x", v.getBlockX());
				yaml.set(path + key + ".y", v.getBlockY());
				yaml.set(path + key + ".z", v.getBlockZ());
			}
			yaml.set(path + "priority", region.getPriority());
			for (Map.Entry<String, Object> flag : region.getFlags().entrySet())
				if (flag.getValue() instanceof Location loc)
				{
					yaml.set(path + "flags.teleport.x", loc.getX());
					yaml.set(path + "flags.teleport.y", loc.getY());
					yaml.set(path + "flags.teleport.z", loc.getZ());
					yaml.set(path + "flags.teleport.yaw", (double) loc.getYaw());
					yaml.set(path + "flags.teleport.pitch", (double) loc.getPitch());
				}
				else
					yaml.set(path + "flags." + flag.getKey(), flag.getValue());
			saveDomain(yaml, path + "owners", region.getOwners());
			saveDomain(yaml, path + "members", region.getMembers());
		}
		try
		{
			yaml.save(file);
		}
		catch (IOException e)
		{
			throw new StorageException("Cannot write " + file, e);
		}
	}

	private static void saveDomain(YamlConfiguration yaml, String path, DefaultDomain domain)
	{
		yaml.set(path + ".players", new ArrayList<>(domain.getPlayers()));
		List<String> ids = new ArrayList<>();
		for (UUID id : domain.getUniqueIds())
			ids.add(id.toString());
		yaml.set(path + ".unique-ids", ids);
	}
}
