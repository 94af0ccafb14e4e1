// Stand-in for Bukkit's org.bukkit.command.Command: a named command.
package org.bukkit.command;

public abstract class Command
{
	private final String name;

	protected Command(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/** Runs the command; false if it was not used right. */
	public abstract boolean execute(CommandSender sender, String label, String[] args);
}
