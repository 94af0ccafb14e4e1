// Stand-in for WorldGuard's com.sk89q.worldguard.bukkit.WorldGuardPlugin: the WorldGuard plug-in (the server loads it
// as "WorldGuard"). It keeps a RegionManager per loaded world (read from and saved to
// plugins/WorldGuard/worlds/<world>/regions.yml) and answers the "region" command (aliases rg, regions):
//   define <id>                                   a cuboid from the player's selection ("select" line of the server)
//   remove|delete <id>                           (also rem, del)
//   flag <id> <flag> [-g group] [value...]        "teleport here" sets the teleport point, no value clears a flag;
//                                                 other flags are kept as text
//   addmember|removemember <id> [-n] <names...>   members are kept by name (-n is accepted and changes nothing)
//   teleport|tp <id>                              moves the player to the region's teleport point
// Every sub-command takes "-w <world>" (else the player's world). No permission is checked.
package com.sk89q.worldguard.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.GlobalRegionManager;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import standin.StandInServer;

public class WorldGuardPlugin extends JavaPlugin implements Listener
{
	private static WorldGuardPlugin instance;
	private final Map<String, RegionManager> managers = new HashMap<>();
	private final GlobalRegionManager globalRegionManager = new GlobalRegionManager(this);

	public WorldGuardPlugin()
	{
		instance = this;
	}

	public static WorldGuardPlugin inst()
	{
		return instance;
	}

	@Override
	public void onEnable()
	{
		getServer().getPluginManager().registerEvents(this, this);
		for (World world : getServer().getWorlds())
			getRegionManager(world);
	}

	@Override
	public void onDisable()
	{
		for (RegionManager manager : managers.values())
			save(manager);
		managers.clear();
	}

	@EventHandler
	public void onWorldLoad(WorldLoadEvent event)
	{
		getRegionManager(event.getWorld());
	}

	/** After the other plug-ins have seen the event: saves the world's regions and forgets them. */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onWorldUnload(WorldUnloadEvent event)
	{
		RegionManager manager = managers.remove(event.getWorld().getName());
		if (manager != null)
			save(manager);
	}

	/** The world's regions, read from its file the first time. */
	public RegionManager getRegionManager(World world)
	{
		return managers.computeIfAbsent(world.getName(), name -> {
			RegionManager manager = new RegionManager(world,
					new File(getDataFolder(), "worlds/" + name + "/regions.yml"));
			try
			{
				manager.load();
			}
			catch (StorageException e)
			{
				getLogger().log(Level.SEVERE, e.getMessage(), e);
			}
			return manager;
		});
	}

	public GlobalRegionManager getGlobalRegionManager()
	{
		return globalRegionManager;
	}

	private boolean save(RegionManager manager)
	{
		try
		{
			manager.save();
			return true;
		}
		catch (StorageException e)
		{
			getLogger().log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		List<String> words = new ArrayList<>();
		String worldName = null, group = null;
		for (int i = 0; i < args.length; i++)
			if (args[i].equals("-w") && i + 1 < args.length)
				worldName = args[++i];
			else if (args[i].equals("-g") && i + 1 < args.length)
				group = args[++i];
			else if (args[i].equals("-n"))
				continue;
			else if (!args[i].isEmpty())
				words.add(args[i]);
		Player player = sender instanceof Player ? (Player) sender : null;
		if (words.size() < 2)
		{
			sender.sendMessage("Usage: /" + label
					+ " <define|remove|flag|addmember|removemember|teleport> <id> [-w world] ...");
			return true;
		}
		World world = worldName != null ? getServer().getWorld(worldName) : player != null ? player.getWorld() : null;
		if (world == null)
		{
			sender.sendMessage(worldName != null ? "There is no world '" + worldName + "'." : "Name the world: -w <world>.");
			return true;
		}
		RegionManager manager = getRegionManager(world);
		String sub = words.get(0).toLowerCase(), id = words.get(1);
		List<String> values = words.subList(2, words.size());
		ProtectedRegion region = manager.getRegion(id);
		if (region == null && !sub.equals("define"))
		{
			sender.sendMessage("There is no region '" + id + "' in world '" + world.getName() + "'.");
			return true;
		}
		switch (sub)
		{
			case "define" -> {
				BlockVector[] selection = player == null ? null : ((StandInServer) getServer()).getSelection(player);
				if (player == null)
					sender.sendMessage("Only players define regions.");
				else if (!id.chars().allMatch(c -> c < 128 && Character.isLetterOrDigit(c) || "_,'-+/".indexOf(c) >= 0))
					sender.sendMessage("'" + id + "' is no valid region id: use letters, digits and _,'-+/ only.");
				else if (region != null)
					sender.sendMessage("Region '" + id + "' exists already.");
				else if (selection == null)
					sender.sendMessage("You have selected nothing.");
				else
				{
					manager.addRegion(new ProtectedCuboidRegion(id, selection[0], selection[1]));
					if (save(manager))
						sender.sendMessage("Region '" + id.toLowerCase() + "' defined.");
				}
			}
			case "remove", "rem", "delete", "del" -> {
				// Removes the region even when others have it as parent, unlike WorldGuard's
				// remove, which refuses that without -f or -u.
				manager.removeRegion(id);
				if (save(manager))
					sender.sendMessage("Region '" + region.getId() + "' removed.");
			}
			case "flag" -> {
				if (values.isEmpty())
				{
					sender.sendMessage("Usage: /" + label + " flag <id> <flag> [-g group] [value]");
					return true;
				}
				String flag = values.get(0).toLowerCase();
				String value = values.size() > 1 ? String.join(" ", values.subList(1, values.size())) : null;
				// Only "here" is accepted, unlike WorldGuard's location flag, which also takes
				// x,y,z coordinates.
				if (flag.equals("teleport") && value != null && !(value.equalsIgnoreCase("here") && player != null))
				{
					sender.sendMessage("The teleport flag takes only 'here', from a player.");
					return true;
				}
				if (value == null)
					region.getFlags().remove(flag);
				else
					region.getFlags().put(flag, flag.equals("teleport") ? player.getLocation() : value);
				// Any group text is stored for any flag, unlike WorldGuard, which accepts only its
				// fixed region groups such as members or owners.
				if (group != null)
					region.getFlags().put(flag + "-group", group);
				if (save(manager))
					sender.sendMessage("Flag " + flag + " of region '" + region.getId() + "': "
							+ (value == null ? "cleared." : "'" + value + "'."));
			}
			case "addmember", "addmem", "am", "removemember", "remmember", "removemem", "remmem", "rm" -> {
				boolean add = sub.startsWith("a");
				DefaultDomain members = region.getMembers();
				// Every name is added as a player, even one with the g: prefix that WorldGuard
				// reads as a group.
				for (String name : values)
					if (add)
						members.addPlayer(name);
					else
						members.removePlayer(name);
				if (save(manager))
					sender.sendMessage("Members of region '" + region.getId() + "' changed.");
			}
			case "teleport", "tp" -> {
				Location target = (Location) region.getFlags().get("teleport");
				if (player == null)
					sender.sendMessage("Only players can be moved.");
				else if (target == null)
					sender.sendMessage("Region '" + region.getId() + "' has no teleport point.");
				else
				{
					player.teleport(target);
					sender.sendMessage("You are now at the teleport point of region '" + region.getId() + "'.");
				}
			}
			default -> sender.sendMessage("'" + sub + "' is no region sub-command.");
		}
		return true;
	}
}
