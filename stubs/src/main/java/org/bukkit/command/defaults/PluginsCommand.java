// Stand-in for Bukkit's org.bukkit.command.defaults.PluginsCommand: the built-in command that lists the plug-ins.
package org.bukkit.command.defaults;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class PluginsCommand extends Command
{
	public PluginsCommand(String name)
	{
		super(name);
	}

	@Override
	public boolean execute(CommandSender sender, String label, String[] args)
	{
		List<String> names = new ArrayList<>();
		for (Plugin plugin : Bukkit.getPluginManager().getPlugins())
			names.add(plugin.getName());
		sender.sendMessage("Plugins (" + names.size() + "): " + String.join(", ", names));
		return true;
	}
}
