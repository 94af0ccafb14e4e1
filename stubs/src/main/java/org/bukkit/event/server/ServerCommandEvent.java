// Stand-in for Bukkit's org.bukkit.event.server.ServerCommandEvent: the console typed a command (no leading "/");
// fired before it runs.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public class ServerCommandEvent extends Event
{
	private final String command;

	public ServerCommandEvent(String command)
	{
		this.command = command;
	}

	public String getCommand()
	{
		return command;
	}
}
