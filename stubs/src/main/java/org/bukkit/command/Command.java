// Stand-in for Bukkit's org.bukkit.command.Command: a command, as handed to a CommandExecutor.
package org.bukkit.command;

public abstract class Command
{
}
