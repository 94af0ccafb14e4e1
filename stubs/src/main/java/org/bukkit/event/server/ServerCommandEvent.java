// Stand-in for Bukkit's org.bukkit.event.server.ServerCommandEvent: the console typed a command (no leading "/");
// fired before it runs.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;

public class ServerCommandEvent extends Event
{
	private final CommandSender sender;
	private final String command;

	public ServerCommandEvent(CommandSender sender, String command)
	{
		this.sender = sender;
		this.command = command;
	}

	public CommandSender getSender()
	{
		return sender;
	}

	public String getCommand()
	{
		return command;
	}
}
