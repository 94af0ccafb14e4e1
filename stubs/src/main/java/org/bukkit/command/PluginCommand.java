// Stand-in for Bukkit's org.bukkit.command.PluginCommand: a command from a plug-in's plugin.yml; it runs the executor
// set for it, by default the plug-in itself.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command
{
	private final Plugin owner;
	private CommandExecutor executor;

	public PluginCommand(Plugin owner)
	{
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

	public void execute(CommandSender sender, String label, String[] args)
	{
		if (owner.isEnabled())
			executor.onCommand(sender, this, label, args);
		else
			sender.sendMessage(label + ": " + owner.getName() + " is switched off.");
	}
}
