// Stand-in for Bukkit's org.bukkit.entity.Player: a player with a name, an offline-mode UUID, a location with facing,
// granted permissions and a compass target; messages print as "[name] text" with the colour codes stripped.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

import standin.StandInServer;

public class Player implements CommandSender, LivingEntity, OfflinePlayer
{
	private final String name;
	private final UUID uniqueId;
	private final Set<String> permissions = new HashSet<>();
	private Location location;
	private Location compassTarget;
	private boolean online;

	/** Made by the server only (one object per name). */
	public Player(String name, Location location)
	{
		this.name = name;
		this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		this.location = location;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public UUID getUniqueId()
	{
		return uniqueId;
	}

	public boolean isOnline()
	{
		return online;
	}

	/** Host only: join or quit. */
	public void setOnline(boolean online)
	{
		this.online = online;
	}

	public Location getLocation()
	{
		return location;
	}

	@Override
	public Location getEyeLocation()
	{
		return new Location(location.getWorld(), location.getX(), location.getY() + 1.62, location.getZ(),
				location.getYaw(), location.getPitch());
	}

	public World getWorld()
	{
		return location.getWorld();
	}

	public boolean teleport(Location to)
	{
		location = to;
		return true;
	}

	public void setCompassTarget(Location target)
	{
		compassTarget = target;
	}

	public Location getCompassTarget()
	{
		return compassTarget;
	}

	@Override
	public void sendMessage(String message)
	{
		for (String line : message.split("\n"))
			StandInServer.print("[" + name + "] " + ChatColor.stripColor(line));
	}

	/** Host only: grants a permission node. */
	public void addPermission(String node)
	{
		permissions.add(node.toLowerCase());
	}

	/** Granted nodes and nodes the plug-ins declare with "default: true". */
	@Override
	public boolean hasPermission(String node)
	{
		return permissions.contains(node.toLowerCase()) || Bukkit.getPluginManager().isGrantedByDefault(node);
	}
}
