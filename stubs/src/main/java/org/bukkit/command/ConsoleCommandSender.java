// Stand-in for Bukkit's org.bukkit.command.ConsoleCommandSender: the console; it has every permission and its
// messages are printed with the colour codes stripped.
package org.bukkit.command;

import org.bukkit.ChatColor;

import standin.StandInServer;

public class ConsoleCommandSender implements CommandSender
{
	@Override
	public void sendMessage(String message)
	{
		for (String line : message.split("\n"))
			StandInServer.print(ChatColor.stripColor(line));
	}

	@Override
	public boolean hasPermission(String node)
	{
		return true;
	}
}
