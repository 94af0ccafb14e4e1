// Stand-in for Bukkit's org.bukkit.command.defaults.PluginsCommand: the plug-in makes one only to pass it as the
// command to WorldGuard's onCommand.
package org.bukkit.command.defaults;

import org.bukkit.command.Command;

public class PluginsCommand extends Command
{
	public PluginsCommand(String name)
	{
	}
}
