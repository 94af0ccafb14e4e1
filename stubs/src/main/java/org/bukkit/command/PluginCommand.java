// Stand-in for Bukkit's org.bukkit.command.PluginCommand: a command from a plug-in's plugin.yml; it runs the executor
// set for it, by default the plug-in itself.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command
{
	private final Plugin owner;
	private CommandExecutor executor;

	public PluginCommand(String name, Plugin owner)
	{
		super(name);
		this.owner = owner;
		this.executor = owner instanceof CommandExecutor ? (CommandExecutor) owner : null;
	}

	public Plugin getPlugin()
	{
		return owner;
	}

	public void setExecutor(CommandExecutor executor)
	{
		this.executor = executor;
	}

	@Override
	public boolean execute(CommandSender sender, String label, String[] args)
	{
		if (!owner.isEnabled())
		{
			sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName()
					+ " - plugin is disabled.");
			return true;
		}
		return executor.onCommand(sender, this, label, args);
	}
}
