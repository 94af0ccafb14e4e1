// Stand-in for Bukkit's org.bukkit.event.player.PlayerInteractEvent: a player clicked a block or the air.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable
{
	private final Action action;
	private final Block clickedBlock;
	private boolean cancelled;

	public PlayerInteractEvent(Player player, Action action, Block clickedBlock)
	{
		super(player);
		this.action = action;
		this.clickedBlock = clickedBlock;
	}

	public Action getAction()
	{
		return action;
	}

	/** Null for clicks into the air. */
	public Block getClickedBlock()
	{
		return clickedBlock;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel)
	{
		cancelled = cancel;
	}
}
