// Stand-in for Bukkit's org.bukkit.event.block.SignChangeEvent: a player wrote a sign; the lines as they stand after
// the listeners are written to the sign.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class SignChangeEvent extends BlockEvent
{
	private final Player player;
	private final String[] lines;

	public SignChangeEvent(Block block, Player player, String[] lines)
	{
		super(block);
		this.player = player;
		this.lines = lines;
	}

	public Player getPlayer()
	{
		return player;
	}

	public String getLine(int index)
	{
		return lines[index];
	}

	public void setLine(int index, String line)
	{
		lines[index] = line;
	}
}
