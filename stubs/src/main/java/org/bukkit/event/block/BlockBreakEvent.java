// Stand-in for Bukkit's org.bukkit.event.block.BlockBreakEvent: a player breaks a block; cancelled, the block stays.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockBreakEvent extends BlockEvent
{
	private final Player player;
	private boolean cancelled;

	public BlockBreakEvent(Block block, Player player)
	{
		super(block);
		this.player = player;
	}

	public Player getPlayer()
	{
		return player;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void setCancelled(boolean cancel)
	{
		cancelled = cancel;
	}
}
